import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * 扩展应用程序管理主类<br>
 * 在游戏加载到内置广告，游戏运行中收到{@link javax.microedition.lcdui.Canvas#hideNotify() Canvas.hideNotify()}通知<br>
 * 在{@link javax.microedition.lcdui.Canvas#hideNotify() Canvas.hideNotify()}通知后进入{@link #startApp() startApp()}<br>
 * 游戏加载完成跳出内置广告界面<br>
 * <p><strong>管理主类MIDlet之间的关系：</strong><br>
 * A、ExtendTorpedoMidlet为继承GameMain类，作为游戏加载到内置广告管理主类<br>
 * B、AdvertTorpedoLi类并不加入管理主类<br>
 * <p><strong>执行流程：</strong><br>
 * 管理主类ExtendTorpedoMidlet在{@link #startApp()},初始化内置广告为主Canvas，内置广告根据自身状态判断是激活还是隐藏(透明)<br>
 * A、如果激活就等待执行{@link javax.microedition.lcdui.Canvas#showNotify() Canvas.showNotify()}中{@link ExtendTorpedoMidlet#startOriginApp()}方法，到游戏主界面<br>
 * B、如果控制权到返回游戏主界面，就不执行父类{@link #startApp() startApp()}方法<br>
 * C、如果透明就执行父类{@link #startApp() startApp()}方法<br>
 * <p>
 * @see AdvertTorpedoLi
 * @see GameMain
 * @see javax.microedition.lcdui.Canvas#hideNotify() Canvas.hideNotify()
 * @see javax.microedition.lcdui.Canvas#showNotify() Canvas.showNotify()
 * @see #startApp() startApp()
 */
public class ExtendTorpedoMidlet extends GameMain {
	
	/** 扩展管理主类要添加的Canvas，本类的唯一实例 */
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	
	/** 应用程序发现的第一个Canvas */
	Displayable originCanvas = Display.getDisplay(this).getCurrent();
	
	/**
	 * 扩展应用程序管理主类的<b>构造</b>函数
	 */
	public ExtendTorpedoMidlet() {}
	
	public void destroyApp(boolean arg) {
		super.destroyApp(arg);
	}
	
	public void pauseApp() {
		super.pauseApp();
	}
	
	/**
	 * 重写{@link GameMain#startApp() GameMain.startApp()}函数<br>
	 * <p>
	 * 第一次进入时，起动保存在originCanvas内的Canvas，由它判断决定。<br>
	 * 如果显示的是advSlip引导界面，它会自动设置调出游戏主界面，并通过{@link #startApp() startApp()}返回。<br>
	 * Canvas负责处理调出{@link #startApp() startApp()}使之显示正确界面。<br>
	 * 当游戏主界面被hide()后，{@link #startApp() startApp()}会再启动它到最前。<br>
	 * 
	 * 
	 * @see ExtendTorpedoMidlet#startApp() ExtendTorpedoMidlet.startApp()
	 * @see #advSlip advSlip
	 * @see #originCanvas originCanvas
	 */
	public void startApp() {		
		Displayable dsp = Display.getDisplay(this).getCurrent();		
		
		//如果指向adv，执行父类startApp()
		if(originCanvas == advSlip) {
			// Once advSlip has been recorded as the origin canvas, every later call goes straight
			// to the parent and skips the advert checks.
			super.startApp();
			return;
		}
		//尚未记录时，保存当前显示的对象
		if(dsp != null && dsp != advSlip && originCanvas == null)
			originCanvas = dsp;
		
		//判断canvas是创始的广告界面还是主界面
		if(advSlip.isStartScreen())
			Display.getDisplay(this).setCurrent(advSlip);
		else
			super.startApp();
	}
	
	/**
	 * 调出MIDlet的<b>第一个</b>可显示对象，一般是游戏的主界面，<br>
	 * 以便adv Canvas返回时起动到第一个Canvas。<br>
	 */
	public void startOriginApp() {
		// With no recorded canvas, the parent startApp creates the game canvas first, so the
		// displayable read next is the game screen unless advSlip is still showing.
		if(originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			// The display switches on its event thread, so while advSlip still shows, the game
			// canvas is taken as the origin: advSlip is never stored as the origin here.
			if( originCanvas == advSlip )
				originCanvas = canvas;
		}
		Display.getDisplay(this).setCurrent(originCanvas);
		// If the origin is still not on screen after setCurrent, the parent startApp runs to bring
		// the game canvas forward.
		if(!originCanvas.isShown())
			super.startApp();
	}
	
	public void destroyOriginApp() {
		destroyApp(true);
	}
}
