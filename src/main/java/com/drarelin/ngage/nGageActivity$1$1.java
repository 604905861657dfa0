package com.drarelin.ngage;

class nGageActivity$1$1 implements Runnable {
	final nGageActivity$1 parent;

	nGageActivity$1$1(nGageActivity$1 nGageActivity$1) {
		parent = nGageActivity$1;
	}
	
	public void run() {
		parent.activity.engine.engagementView.invalidate();
	}
}
