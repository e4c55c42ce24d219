// Stand-in for the feedback SDK's NotificationType: how a developer's reply would be announced.
package com.feedback;

public enum NotificationType {
	AlertDialog
}
