/*
 * Reconciles the persisted trigger definitions with the Quartz scheduler by comparing them against
 * an in-memory snapshot from the previous run. Each run loads all trigger infos, tenant-aware as
 * SchConstant decides. It classifies each one by task plan id as new, changed (later update date)
 * or unchanged, and pushes additions and updates to QuartzService. It then deletes whatever is
 * left unmatched in the snapshot and rebuilds the snapshot from the three groups. The snapshot is
 * static, so every instance of this class shares it. The first run in a process finds it empty and
 * treats every trigger as new.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.task.QuartzService;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;

/**
 * 持久化定时任务和quartz定时任务同步
 */
public class SchNodeQtzAgentTask extends SchNodeBaseTask {
    private static final String taskName = "SchNodeQtzAgent";

    private NodeService nodeService;
    private QuartzService quartzService;
    private SchConstant schConstant;

    public SchNodeQtzAgentTask(ApplicationContext appCtx) {
        this.nodeService = ((ScheduleServiceImpl) appCtx.getBean("scheduleService")).getNodeService();
        this.schConstant = (SchConstant) appCtx.getBean("schConstant");
        this.quartzService = ((ScheduleServiceImpl) appCtx.getBean("scheduleService")).getQuartzService();
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    /**
     * Snapshot keyed by task plan id; during a sync, matched entries are removed so that only ids
     * no longer returned by the database remain for deletion.
     */
    private static final Map<String, TriggerInfo> triggerMap = new HashMap<>();

    @Override
    public void execute() {
        try {
            syncTrigger(schConstant.isMultiTenant());
        } catch (Throwable t) {
            log.error("node {} sync trigger error.", nodeService.getNodeId(), t);
        }
    }

    private void syncTrigger(boolean isMultiTenant) {
        log.info("Node {} sync triggers begin.", nodeService.getNodeId());

        List<TriggerInfo> allTriggerList = nodeService.loadAllTriggerInfos(isMultiTenant);
        // Null and empty lists both count as 0 and skip the loop, which leaves every snapshot
        // entry to be deleted below.
        int totalTaskCnt = (allTriggerList != null && !allTriggerList.isEmpty() ? allTriggerList.size() : 0);
        log.info("Node {} has {} tasks to deal with.", nodeService.getNodeId(), totalTaskCnt);

        Map<String, TriggerInfo> survivalTriggerMap = new HashMap<>(); // 两次同步都存在的survival任务
        Map<String, TriggerInfo> addTriggerMap = new HashMap<>();  // new add
        Map<String, TriggerInfo> updateTriggerMap = new HashMap<>();  // update

        if (allTriggerList != null && !allTriggerList.isEmpty()) {
            for (TriggerInfo ti : allTriggerList) {
                // trigger在上一次同步时，存在
                if (triggerMap.containsKey(ti.getTaskPlanId())) {
                    // Counts as changed only if both dates are present and the loaded one is
                    // strictly later. An equal date or a null on either side keeps the cached
                    // TriggerInfo, not the freshly loaded one.
                    if (ti.getUpdateDate() != null && triggerMap.get(ti.getTaskPlanId()).getUpdateDate() != null && ti.getUpdateDate().after(triggerMap.get(ti.getTaskPlanId()).getUpdateDate())) {
                        // 数据库中记录的修改时间大于本地内存的修改时间，说明信息有更改
                        updateTriggerMap.put(ti.getTaskPlanId(), ti);
                        // Removing the entry keeps it out of the deletion pass below.
                        triggerMap.remove(ti.getTaskPlanId());
                    } else {
                        // 数据库中记录的修改时间小于等于本地内存的修改时间，信息无更改，保留本地内存
                        survivalTriggerMap.put(ti.getTaskPlanId(), triggerMap.remove(ti.getTaskPlanId()));
                    }
                } else {
                    // trigger在上一次同步时，不存在，则为新增任务
                    addTriggerMap.put(ti.getTaskPlanId(), ti);
                }
            }
        }

        // 将新增的触发器注入定时器
        if (addTriggerMap.size() > 0) {
            log.info("add {} tasks.", addTriggerMap.size());
            // If any QuartzService call throws, the method exits before the snapshot is rebuilt.
            // The snapshot then holds only unmatched entries, so the next run classifies the
            // surviving and updated triggers as new.
            quartzService.addTriggers(addTriggerMap);
        }
        if (updateTriggerMap.size() > 0) {
            log.info("update {} tasks.", updateTriggerMap.size());
            quartzService.updateTriggers(updateTriggerMap);
        }
        // 将废弃的触发器从定时器中删除,此时triggerMap只剩下废弃的trigger
        if (triggerMap.size() > 0) {
            log.info("need del {} tasks.", triggerMap.size());
            quartzService.delTriggersFromQuartz(triggerMap);
            log.info("del {} tasks success.", triggerMap.size());
        }

        // 刷新triggerMap, 将剩余有效的trigger加入triggerMap
        updateTriggerMap(survivalTriggerMap, updateTriggerMap, addTriggerMap);

        log.info("total {} tasks.", triggerMap.size());
        log.info("Node {} sync triggers end.", nodeService.getNodeId());
    }

    /**
     * Replaces the snapshot wholesale. When one id appears in several maps, for example because
     * the loaded list holds it twice, additions override updates, which override survivors.
     */
    private void updateTriggerMap(Map<String, TriggerInfo> survivalTriggerMap, Map<String, TriggerInfo> updateTriggerMap, Map<String, TriggerInfo> addTriggerMap) {
        // 清楚上次的缓存
        triggerMap.clear();
        triggerMap.putAll(survivalTriggerMap);
        triggerMap.putAll(updateTriggerMap);
        triggerMap.putAll(addTriggerMap);
    }
}
