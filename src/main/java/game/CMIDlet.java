/*
 * Ties the MIDlet lifecycle to one shared GameCanvas held in static fields. The first start
 * records the instance, which showScreen needs for Display lookup; pausing stops music and moves
 * screen 4 to screen 7.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.Music;

public class CMIDlet extends MIDlet
{
	public static GameCanvas screen;
	public static CMIDlet instance = null;

	public static int startCount = 0;
	
	// The first start builds the game canvas; later starts just show it again.
	public final void startApp()
	{
		if(startCount == 0)
		{
			initInstance();
			showScreen();
			startCount++;
		}
		else
		{
			showScreen();
		}
	}
	
	public final void pauseApp()
	{
		if(Music.playing)
			Music.stop();
		if(GameCanvas.screenId == 4)
			GameCanvas.changeScreen(7);
	}

	public final void destroyApp(boolean unconditional)
	{
		instance.notifyDestroyed();
		instance = null;
		screen = null;
	}

	public void setInstance()
	{
		instance = this;
	}

	public void showScreen()
	{
		// The canvas is built lazily, so resuming reuses the existing one.
		if(screen == null)
			screen = new GameCanvas();
		Display.getDisplay(instance).setCurrent(screen);
		// Screen 7, where a pause from screen 4 lands, stays silent on resume.
		if(GameCanvas.screenId != 7)
			Music.play(Music.currentId(), -1);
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
