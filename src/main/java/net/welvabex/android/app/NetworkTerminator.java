/*
 * Delays network shutdown. pause schedules a Task that, after 15 seconds, terminates Chatting and
 * Service and unregisters all processors, while resume cancels any pending Task. Calling pause
 * again replaces the pending Task and restarts the 15-second wait.
 */
package net.welvabex.android.app;

import java.util.Timer;
import java.util.TimerTask;

import net.fenvedex.net.client.Processor;

public class NetworkTerminator {
	Timer pauseTimer = null;
	Task pauseTask = null;
	
	private static class Task extends TimerTask {
		@Override
		public void run() {
			Chatting.terminate();
			Service.terminate();
			Processor.unregisterAllProcessor();
			
			synchronized(NetworkTerminator.class) {
				// Clears the fields only if this task is still the pending one, so a task replaced
				// by a later pause cannot drop the newer timer. It locks on the class, the same
				// lock that pause and resume hold.
				if(instance.pauseTask == this && instance.pauseTimer != null) {
					instance.pauseTimer.cancel();
					instance.pauseTimer = null;
					instance.pauseTask = null;
				}
			}
		}
	}

	private static NetworkTerminator instance = null;	

	public static NetworkTerminator getInstance() {
		if(instance == null) {
			instance = new NetworkTerminator();
		}
		
		return instance;
	}

	public static synchronized void resume() {
		NetworkTerminator terminator = getInstance();
		
		if(terminator.pauseTimer != null) {
			terminator.pauseTimer.cancel();
			terminator.pauseTimer = null;
			terminator.pauseTask = null;
		}				
	}	
	
	public static synchronized void pause() {
		NetworkTerminator terminator = getInstance();
		
		if(terminator.pauseTimer != null) {
			terminator.pauseTimer.cancel();
			terminator.pauseTimer = null;
			terminator.pauseTask = null;
		}

		terminator.pauseTask = new Task();
		terminator.pauseTimer = new Timer("chatting_pause_timer");
		terminator.pauseTimer.schedule(terminator.pauseTask, 15 * 1000);
	}
}
