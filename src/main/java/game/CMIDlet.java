package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.g;
import unnamed.u;

public class CMIDlet extends MIDlet
{
	public static g screen;
	public static CMIDlet instance = null;

	public static int startCount = 0;
	
	// The first start builds the game canvas; later starts just show it again.
	public final void startApp()
	{
		if(startCount == 0)
		{
			new g(this)._e();
			startCount++;
		}
		else
		{
			showScreen();
		}
	}
	
	public final void pauseApp()
	{
		if(u.a)
			u.b();
		if(g.b_2 == 4)
			g.a(7);
	}

	public final void destroyApp(boolean flag)
	{
		instance.notifyDestroyed();
		// Clearing both statics makes a later showScreen build a fresh screen.
		instance = null;
		screen = null;
	}

	public void setInstance()
	{
		instance = this;
	}

	public void showScreen()
	{
		if(screen == null)
			screen = new g();
		// Uses the static instance rather than this, so setInstance must have run first.
		Display.getDisplay(instance).setCurrent(screen);
		if(g.b_2 != 7)
			u.a(u.a(), -1);
	}

	public void initInstance()
	{
		setInstance();
	}


	public void resumeScreen()
	{
		showScreen();
	}
	
}
