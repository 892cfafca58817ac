package com.selralin.mobile.sdk.models

/**
 * Model for actions to perform when a push notification is interacted with
 *
 * @param id Id for this action
 * @param title String to display when showing the notification
 * @param type type of this notification
 * @param launch If true this notification should launch the app
 * @param ui String identifying the UI to show
 *
 */
data class NativeNotifyAction(val id: String, val title: String, val type: String?, val launch: Boolean, val ui: String?)
