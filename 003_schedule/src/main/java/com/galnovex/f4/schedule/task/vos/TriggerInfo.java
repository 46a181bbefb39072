/*
 * Carries one execution plan as a plain bean: the plan's identity and owning tenant, the task it
 * runs, its scheduling settings and its audit stamps. Every field has a getter and setter with no
 * checks, so any field may be null. BaseTaskWrapper reads the task class name from taskInfo to
 * load the task. QuartzUtil builds scheduler keys from taskPlanId, tenants and the task id.
 */
package com.galnovex.f4.schedule.task.vos;

import java.util.Date;

public class TriggerInfo {

	/**
	 * QuartzUtil uses this as the trigger key name and as the job key group.
	 */
	private String taskPlanId;// 执行计划ID

	private String nodeId;// 节点ID

	/**
	 * BaseTaskWrapper reads the task class name through this object. If it is null, execute fails
	 * with a wrapped exception.
	 */
	private TaskInfo taskInfo;// 任务信息

	/**
	 * QuartzUtil.getTriggerKey uses this as the trigger key group only when the multi-tenant flag
	 * is true; otherwise the node id is used.
	 */
	private String tenants;// 所属租户

	private String taskPlanName;// 执行计划名称

	private Integer status;// 状态

	private Integer isParallel;// 是否允许并发执行

	private Integer taskType;// 任务类型（同步\异步）

	private Long duration;// 执行时长(异步方式下、短期任务执行时长)

	private String taskPlanDesc;// 执行计划描述

	private String cronExpression;// 守护、调度

	private Date allocateDate;// 执行计划分配时间

	private Date createDate;// 数据创建时间

	private String createBy;// 创建者

	private Date updateDate;// 更新时间

	private String updateBy;// 更新执行计划者
	
	private Date startDate;

	/**
	 * Boxed, so it can also be null when the run state was never set, besides the two documented
	 * values.
	 */
	private Integer isRun;// 在节点上是否运行，0：未运行，1：运行
	
	
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Integer getIsRun() {
		return isRun;
	}

	public void setIsRun(Integer isRun) {
		this.isRun = isRun;
	}

	public String getTaskPlanId() {
		return taskPlanId;
	}

	public void setTaskPlanId(String taskPlanId) {
		this.taskPlanId = taskPlanId;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public TaskInfo getTaskInfo() {
		return taskInfo;
	}

	public void setTaskInfo(TaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public String getTenants() {
		return tenants;
	}

	public void setTenants(String tenants) {
		this.tenants = tenants;
	}

	public String getTaskPlanName() {
		return taskPlanName;
	}

	public void setTaskPlanName(String taskPlanName) {
		this.taskPlanName = taskPlanName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getIsParallel() {
		return isParallel;
	}

	public void setIsParallel(Integer isParallel) {
		this.isParallel = isParallel;
	}

	public Integer getTaskType() {
		return taskType;
	}

	public void setTaskType(Integer taskType) {
		this.taskType = taskType;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getTaskPlanDesc() {
		return taskPlanDesc;
	}

	public void setTaskPlanDesc(String taskPlanDesc) {
		this.taskPlanDesc = taskPlanDesc;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}

	

	public Date getAllocateDate() {
		return allocateDate;
	}

	public void setAllocateDate(Date allocateDate) {
		this.allocateDate = allocateDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getCreateBy() {
		return createBy;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	@Override
	public String toString() {
		// Lists every field except nodeId, in the order taskPlanId, taskInfo, tenants, and so on,
		// ending with isRun. taskInfo is rendered through its own toString. Null fields appear as
		// the text null because StringBuilder.append prints null references that way.
		return new StringBuilder("TriggerInfo [taskPlanId=").append(taskPlanId).append(", taskInfo=")
				.append(taskInfo).append(", tenants=").append(tenants).append(", taskPlanName=")
				.append(taskPlanName).append(", status=").append(status).append(", isParallel=")
				.append(isParallel).append(", taskType=").append(taskType).append(", duration=")
				.append(duration).append(", taskPlanDesc=").append(taskPlanDesc).append(", cronExpression=")
				.append(cronExpression).append(", allocateDate=").append(allocateDate)
				.append(", createDate=").append(createDate).append(", createBy=").append(createBy)
				.append(", updateDate=").append(updateDate).append(", updateBy=").append(updateBy)
				.append(", startDate=").append(startDate).append(", isRun=")
				.append(isRun).append("]").toString();
	}

}
