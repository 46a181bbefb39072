package com.galnovex.f4.schedule.task;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Job自定义实例工厂实现<br/>
 * 在其中可以给客户端file做注入
 * 
 */
public class SchQuartzJobFactory implements JobFactory, ApplicationContextAware {

	public static final Logger log = LoggerFactory.getLogger("SchQuartzJobFactory");

	@Autowired
	public ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler)
			throws SchedulerException {
		try {
			// 将Job类注册为Spring Bean，以便对其属性进行注入
			Class<? extends Job> jobClz = bundle.getJobDetail().getJobClass();
			BeanDefinitionBuilder bdb = BeanDefinitionBuilder
					.rootBeanDefinition(jobClz);
			// The bean id is the class's full name, so every fire of a job class registers its
			// definition again under the same id, and no other job class shares it.
			String beanId = jobClz.getName();
			bdb.getBeanDefinition().setAttribute("id", beanId);
			bdb.setScope(BeanDefinition.SCOPE_PROTOTYPE);// a new Job for each fire
			// The cast requires the context's autowire-capable factory to be a
			// DefaultListableBeanFactory; any other type fails here and is wrapped below.
			DefaultListableBeanFactory abf = (DefaultListableBeanFactory) applicationContext
					.getAutowireCapableBeanFactory();
			abf.registerBeanDefinition(beanId, bdb.getBeanDefinition());
			// Creating the job through getBean lets Spring inject @Autowired fields such as
			// Task.schConstant.
			Job job = (Job) applicationContext.getBean(beanId);
			log.info("new Job@{} success.", job.toString());
			return job;
		} catch (Throwable t) {
			// Any Throwable, Errors included, reaches Quartz as a SchedulerException with the
			// original cause.
			throw new SchedulerException(
					"SchQuartzJobFactory new job error," + t.getMessage(), t);
		}
	}

}
