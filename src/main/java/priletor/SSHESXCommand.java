/*
 * Wraps one SSH2 session to an ESX host and connects, disconnects and runs commands
 * asynchronously, with results going to listeners along with an ESXCallbackCtx. One ReentrantLock
 * serialises use of the session and of the keep-alive state. After beginKeepAlive, a timer thread
 * sends "vmware -v" every 60 seconds while the session is connected. The connected flag is set
 * only through setConnected, and isConnected clears it once the session drops.
 */
package priletor;

import com.intel.dcm.core.PluginLogger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

/*
 * This class used API provided by SSH2Instance to interactive with device through SSH protocol
 */
public class SSHESXCommand {
	protected static final int defaultTimeout = 30;
	protected static final String defaultPort = "22";

	protected String address ="";
	protected String user ="";
	protected String password ="";
	protected String port = defaultPort;

	protected int timeout = defaultTimeout;

	private boolean bConnected =false;
	/**
	 * Shared by all instances; each instance takes its own session from it in the constructor.
	 */
	private static SSH2Instance ssh2 = new SSH2Instance();
	private SSH2Impl session;

	private Lock cmdLock = new ReentrantLock();
	private KeepAliveTimerTask keepAliveTask;
	private Timer timer;
	private static final String TIMER_THREAD_NAME = "SSH to ESX Keep Alive Session Timer";

	public SSHESXCommand(){
		session = ssh2.createImplement();
	}

	/**
	 * Passes the value straight to the session; the timeout field is left unchanged.
	 */
	public void setTimeout(int timeout){
		session.setTimeout(timeout);
	}

	/**
	 * true: the host key must be known; applies to the session, as setTimeout does.
	 */
	public void setAuth(boolean auth){
		session.setAuth(auth);
	}

	public void setConnected(boolean isConnected){
		cmdLock.lock();
		this.bConnected=isConnected;
		cmdLock.unlock();
	}
	/**
	 * Returns false once the session is down and stops the keep-alive timer then; endKeepAlive
	 * takes the same lock again, which ReentrantLock allows.
	 */
	public boolean isConnected(){
		cmdLock.lock();
		try{
			if(!session.isConnected()){
				bConnected=false;
				endKeepAlive();
			}
			return bConnected;
		}finally{
			cmdLock.unlock();
		}
	}

	/**
	 * Holding cmdLock keeps this from overlapping a keep-alive ping on the timer thread.
	 */
	public synchronized void asynConnect(String address, int port, String user, String password, SSH2ResponseListener listener, ESXCallbackCtx context) throws IOException{
		cmdLock.lock();
		try{
			//the prompt character # is used to check if the connection is established
			session.setPrompt("# ");
			session.setUseOneShellChannel(true);
			session.asynConnect(address, port, user, password, listener, context);
		}finally{
			cmdLock.unlock();
		}
	}

	public synchronized void asynDisconnect(SSH2ResponseListener listener, ESXCallbackCtx context) throws Exception{
		cmdLock.lock();
		try{
			session.asynDisconnect(listener, context);
		}finally{
			cmdLock.unlock();
		}
	}

	public synchronized void executeCommand(String cmd, SSH2ResponseListener listener, ESXCallbackCtx context) throws IOException{
		cmdLock.lock();
		try{
			// Returns at once; output reaches the listener's onResponse later.
			session.asynExec(cmd, listener, context,1);
		}finally{
			cmdLock.unlock();
		}
	}

	public void beginKeepAlive(){
		cmdLock.lock();
		try {
			// Cancels any earlier task first, so repeated calls leave only one task scheduled.
			endKeepAlive();
			// The first delay and the period are both 60 seconds: pings go at t+60 s, t+120 s, and
			// so on.
			int checkInterval = 1 * 60;
			final Calendar now = Calendar.getInstance();
			now.add(Calendar.SECOND, checkInterval);
			this.keepAliveTask = new KeepAliveTimerTask();
			// Usually null here, since endKeepAlive has just dropped the old timer, which cannot
			// be reused once cancelled.
			if (this.timer == null){
				this.timer = new Timer(TIMER_THREAD_NAME);
			}
			timer.scheduleAtFixedRate(keepAliveTask, now.getTime(),
					(checkInterval * 1000));
		} catch (Exception e) {
			return;
		}finally{
			cmdLock.unlock();
		}
	}

	//Implement the endSession Keep Alive including the timer
	public void endKeepAlive() {
		cmdLock.lock();
		try {
			if (keepAliveTask != null) {
				keepAliveTask.cancel();
				keepAliveTask = null;
			}
			if (timer != null) {
				timer.purge();
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			System.out.println("ibm session endKeepAlive with exception:"
					+ e.getMessage());
			return;
		}finally{
			cmdLock.unlock();
		}
	}

	class KeepAliveTimerTask extends TimerTask {
		@Override
		public void run() {
			cmdLock.lock();
			try{
				// Skips the ping while the session is down, but the task stays scheduled until
				// endKeepAlive cancels it.
				if(!session.isConnected()) {
					return;
				}
				// Output is ignored and only errors are logged.
				SSHESXCommand.this.session.asynExec("vmware -v", new SSH2ResponseListener() {
					@Override
					public void onResponse(String result, SSH2TransmitCtx ctx) {
						if(ctx.error != null){
							PluginLogger.error("Fail to onResponse with exception"+ctx.error.getClass().getSimpleName()+":"+ctx.error.getMessage());
						}
					}
				}, null,1);
			}catch (Exception e) {
				System.out.println("Send SSH alive message with exception:"+e.getMessage());
				PluginLogger.error("Send SSH alive message with exception:"+e.getMessage());
				return;
			}finally{
				cmdLock.unlock();
			}
		}
	}

}
