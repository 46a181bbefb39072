/*
 * Carries one task row: its id, display name, implementing class name, numeric status and update
 * time. The tests fill the name, class and status and leave the id empty; the management service
 * fills in an id when it stores the task, and returns an id that was set beforehand unchanged.
 */
package com.galnovex.f4.schedule.task.vos;

import java.util.Date;

/**
 * 任务信息; 每个setter对应f4_task_info的一列
 */
public class TaskInfo {

	private String taskId;// 任务ID

	private String taskName;// 任务名称

	private String taskClass;// 任务类

	/**
	 * The tests store 1 and 0 here.
	 */
	private Integer status;// 状态

	private Date updateDate;// 更新时间

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskClass() {
		return taskClass;
	}

	public void setTaskClass(String taskClass) {
		this.taskClass = taskClass;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public String toString() {
		// Null fields print as the text null.
		return new StringBuilder("TaskInfo [taskId=").append(taskId).append(", taskName=").append(taskName)
				.append(", taskClass=").append(taskClass).append(", status=").append(status)
				.append(", updateDate=").append(updateDate).append("]").toString();
	}
}
