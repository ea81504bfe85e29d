package fm;

import fm.icelink.ManagedLoopDelegate;

// Runs the delegate again after each pass that returns without loopEnd().
public class ManagedThread
{
	private Thread _thread;

	private volatile boolean _looping = true;

	public ManagedThread(ManagedLoopDelegate loop) {
		_thread = new Thread(() -> {
			do {
				loop.work(this);
			} while (_looping);
		});
	}

	public void loopBegin() {
		_looping = true;
	}

	public void loopEnd() {
		_looping = false;
	}

	public void setIsBackground(boolean value) {
		_thread.setDaemon(value);
	}

	public void start() {
		_thread.start();
	}
}
