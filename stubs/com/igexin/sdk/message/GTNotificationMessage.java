// Stand-in for the Getui push SDK's notification message: the task id of an arrived notification.
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String taskId;

    public GTNotificationMessage(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
