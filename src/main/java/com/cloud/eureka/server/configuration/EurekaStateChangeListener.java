/*
 * Keeps an in-memory record of which instance ids are registered under each application name, and
 * emails a notice when a known instance is cancelled. Registration events add an id to the app's
 * list. Cancellation events remove the id and, unless the same instance was reported down within
 * the last 10 seconds, post a message to the EMAIL.NEW queue through MqSendService. The two
 * handlers are synchronized on the bean and share static maps, so both see the same state.
 */
package com.cloud.eureka.server.configuration;

import com.cloud.eureka.server.service.MqSendService;
import com.google.common.base.Strings;
import com.netflix.appinfo.InstanceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.netflix.eureka.server.event.EurekaInstanceCanceledEvent;
import org.springframework.cloud.netflix.eureka.server.event.EurekaInstanceRegisteredEvent;
import org.springframework.cloud.netflix.eureka.server.event.EurekaInstanceRenewedEvent;
import org.springframework.cloud.netflix.eureka.server.event.EurekaRegistryAvailableEvent;
import org.springframework.cloud.netflix.eureka.server.event.EurekaServerStartedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 服务监听
 */

@Component
public class EurekaStateChangeListener {

	/**
	 * App name to the instance ids seen registering. A list is created once per app and then
	 * changed in place.
	 */
	private static Map<String, List<String>> eventMap = new HashMap<String, List<String>>(30);

	/**
	 * Instance id to the epoch second of its last reported down. Entries are only added or
	 * overwritten, never removed.
	 */
	private static Map<String, Long> downMap = new HashMap<String, Long>(30);
	
	/**
	 * Cached result of isDev(), null until the first check.
	 */
	private static Boolean isDev=null;

	@Autowired
	private MqSendService mqSendService;
	
	/**
	 * With the property missing, the field holds the literal text "null", which sendNotice treats
	 * as unset.
	 */
	@Value("${notice.down:null}")
	private String noticeDown;
	
	@Autowired
	private Environment environment;

	//下线之后过10秒再重新发送
	@EventListener
	public synchronized void listenDown(EurekaInstanceCanceledEvent event) throws Exception {
		String appName = event.getAppName();
		String serverId = event.getServerId();
		// Cancellations for apps or ids never seen registering are ignored.
		List<String> serverIds = eventMap.getOrDefault(appName, null);
		if (serverIds != null && serverIds.size() > 0) {
			if (serverIds.contains(serverId)) {
				serverIds.remove(serverId);
				Long downTime = downMap.getOrDefault(serverId, null);
				Long newTime = System.currentTimeMillis() / 1000;
				// Example: reported down at 1000 s, then again at 1008 s, gives 8, which is not >
				// 10, so there is no notice. At 1011 s a notice is sent. The timestamp is updated
				// only when a notice goes out.
				if (downTime == null || ((newTime - downTime) > 10)) {
					// The size is taken after removal, so it is the count of instances still
					// registered.
					sendNotice(appName,serverId,serverIds.size());
					System.out.println(serverId + "\t" + appName + "服务下线");
					downMap.put(serverId, newTime);
				}
			}
		}

	}
	
	private void sendNotice(String appName,String serverId,int size) {
		// Mail goes out only when recipients are configured and the active profile is not dev or
		// test.
		if(!Strings.isNullOrEmpty(noticeDown)&&!noticeDown.equals("null")&&!isDev()) {
			Map<String,Object> entity=new HashMap<String,Object>(10);
			entity.put("users", noticeDown);
			entity.put("subject", serverId + "\t" + appName + "服务下线");
			entity.put("content", serverId + "\t" + appName + "服务下线,当前剩余可用数量:"+size);
			// The map matches the Object overload, so it is sent as a JSON string.
			mqSendService.send("EMAIL.NEW", entity);
		}
	}

	@EventListener
	public synchronized void eurekaInstanceRegisteredEvent(EurekaInstanceRegisteredEvent event) {
		InstanceInfo instanceInfo = event.getInstanceInfo();
		String appName = instanceInfo.getAppName();
		String serverId = instanceInfo.getId();
		List<String> serverIds = eventMap.getOrDefault(appName, null);
		if (serverIds == null)
			serverIds = new ArrayList<String>(10);

		if (!serverIds.contains(serverId)) {
			serverIds.add(serverId);
			// Storing the list matters only for a newly created list; an existing list was already
			// changed by add.
			eventMap.put(appName, serverIds);
			Long downTime = downMap.getOrDefault(serverId, null);
			// downMap is only read here, so a restart within 10 seconds of a notice skips the log
			// line.
			Long newTime = System.currentTimeMillis() / 1000;
			//短时间内起停服务不计算
			if (downTime == null || ((newTime - downTime) > 10))
				System.out.println(serverId + "\t" + appName + "服务上线,当前剩余可用数量:"+serverIds.size());

		}

	}

	@EventListener
	public void eurekaInstanceRenewedEvent(EurekaInstanceRenewedEvent event) {
	}

	@EventListener
	public void eurekaRegistryAvailableEvent(EurekaRegistryAvailableEvent event) {
	}

	@EventListener
	public void eurekaServerStartedEvent(EurekaServerStartedEvent event) {
	}
	
	
	/**
	 * Returns true if any active profile is dev or test, otherwise false. The answer is cached in
	 * a static field, so later profile changes are not seen.
	 */
	private boolean isDev() {
		if(isDev==null) {
			if(environment.getActiveProfiles()==null||environment.getActiveProfiles().length<=0) {
				isDev=false;
			}
			for(String value:environment.getActiveProfiles()) {
				if("dev".equals(value)||"test".equals(value)) {
					isDev = true;
					return isDev;
				}
			}
		}
		
		if(isDev==null) {
			isDev=false;
		}
			
		return isDev;
	}
}
