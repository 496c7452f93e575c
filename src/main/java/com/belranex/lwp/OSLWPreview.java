/*
 * Runs the full-screen editor for a live wallpaper: it builds an OSLWEngine in edit mode, binds
 * the layout's buttons and seek bars to it, and on pause saves the engine's modifications and
 * finishes. A property panel opens only while an item is selected (engine.getFocus() at least 0).
 * Opening one first loads its sliders from the engine through initValue, and from then on each
 * slider change is written straight back to the engine. Each property button hides the bottom
 * panels through hideBottomPanels before showing its own, and the shown panel's height is recorded
 * for getBottomPanelHeight. The virtual screen count and the tips setting persist in a private
 * properties file, read in onCreate and rewritten by saveINI.
 */
package com.belranex.lwp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class OSLWPreview extends Activity {
	/**
	 * Dialog ids for showDialog; DLG_SCREEN and DLG_QUIT also serve as options-menu item ids, so
	 * menu ids 1 and 2 must keep matching these values.
	 */
	public static final int DLG_HELP = 0;
	public static final int DLG_SCREEN = 1;
	public static final int DLG_QUIT = 2;
	/**
	 * Private app file holding virtualscreen and showtips as key=value lines, written by saveINI
	 * and parsed in onCreate.
	 */
	public static final String INIFILE = "editscreen.ini";

	/**
	 * Half the rotate slider's range: the bar runs 0 to 100 and its midpoint 50 means no rotation.
	 */
	private static int MAX_ROTATE_SPEED = 50;
	/**
	 * Number of virtual desktop screens, static so every instance shares it; 5 until the ini file
	 * or the screen dialog sets it, and that dialog allows 2 to 7.
	 */
	private static int virtualscreen = 5;

	/**
	 * Created with the activity on the thread that constructs it and handed out by getHandler.
	 */
	private final Handler handler = new Handler();

	/**
	 * Name of the wallpaper being edited, taken from the launching intent's "lwp" extra; stays
	 * null when the intent has no extras.
	 */
	private String lwp;
	private OSLWEngine engine;

	private OSLWPreviewSurface surface;

	private ViewFlipper flipper;

	private View topPanel;
	private View panelLeftRight;
	private View panelZoom;
	private View panelAlpha;
	private View panelAngle;
	private View panelAnimation;
	private View panelAnimationOption;
	private View panelAnimationX;
	private View panelAnimationY;
	private View panelAnimationR;
	private View panelAnimationA;
	private View panelPin;

	private Button butAnimationX;
	private Button butAnimationY;
	private Button butAnimationR;
	private Button butAnimationA;

	private ImageButton setZoom;
	private ImageButton setAlpha;
	private ImageButton setAngle;
	private ImageButton setAnimation;
	private ImageButton setPin;
	private ImageButton setPinOn;
	private ImageButton setPinOff;
	private ImageButton setAddItem;
	private ImageButton setRemoveItem;

	private ImageButton setLeft;
	private ImageButton setRight;

	private TextView screenidxTxt;

	private SeekBar setZoomBar;
	private SeekBar setAlphaBar;
	private SeekBar setAngleBar;
	private SeekBar setAlphaChangeBar;
	private SeekBar setRotateBar;
	private SeekBar setAnimationXBar;
	private SeekBar setAnimationYBar;

	private CheckBox helpShowTips;
	private View helpView;
	private SeekBar setScreenBar;
	private View setScreenView;
	private TextView setScreenText;

	/**
	 * Height last read from the shown bottom panel, 0 after hideBottomPanels; returned by
	 * getBottomPanelHeight.
	 */
	private int bottomPanelHeight;

	/**
	 * When false, showHelpTipShort shows nothing; persisted as showtips=1 or 0.
	 */
	private boolean showTips = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A running service instance is force-closed before the editor builds its own engine.
		OSLWService svc = OSLWService.getInstance();
		if (svc != null)
			svc.forceClose();

        if (engine==null) engine=new OSLWEngine(this);
        // Fly mode is switched on only while the animation panel is open.
        engine.setEditMode(true);
        engine.setFlyMode(false);
        Bundle bundle=this.getIntent().getExtras();
        if (bundle!=null) lwp=bundle.getString("lwp");

        setContentView(R.layout.preview2);

        surface=(OSLWPreviewSurface)this.findViewById(R.id.surface);
        topPanel=this.findViewById(R.id.top_panel);
        panelLeftRight=this.findViewById(R.id.panel_leftright);
        panelZoom=this.findViewById(R.id.panel_zoom);
        panelAlpha=this.findViewById(R.id.panel_alpha);
        panelAngle=this.findViewById(R.id.panel_angle);
        panelAnimation=this.findViewById(R.id.panel_animation);
        panelPin=this.findViewById(R.id.panel_pin);
        panelAnimationOption=this.findViewById(R.id.panel_animation_option);
        panelAnimationX=this.findViewById(R.id.panel_animationx);
        panelAnimationY=this.findViewById(R.id.panel_animationy);
        panelAnimationR=this.findViewById(R.id.panel_animationr);
        panelAnimationA=this.findViewById(R.id.panel_animationa);
        setZoom=(ImageButton)this.findViewById(R.id.set_zoom);
        setAlpha=(ImageButton)this.findViewById(R.id.set_alpha);
        setAngle=(ImageButton)this.findViewById(R.id.set_angle);
        setAnimation=(ImageButton)this.findViewById(R.id.set_animation);
        setPin=(ImageButton)this.findViewById(R.id.set_pin);
        setPinOn=(ImageButton)this.findViewById(R.id.set_pinon);
        setPinOff=(ImageButton)this.findViewById(R.id.set_pinoff);
        setAddItem=(ImageButton)this.findViewById(R.id.set_additem);
        setRemoveItem=(ImageButton)this.findViewById(R.id.set_removeitem);
        setLeft=(ImageButton)this.findViewById(R.id.arrowleft);
        setRight=(ImageButton)this.findViewById(R.id.arrowright);
        screenidxTxt=(TextView)this.findViewById(R.id.screenidx);

        butAnimationX=(Button)this.findViewById(R.id.but_animationx);
        butAnimationX.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
                setAnimationPanel(panelAnimationX);
                // Records the outer animation panel's height, since the animation buttons change
                // only which sub-panel is shown.
                bottomPanelHeight=panelAnimation.getHeight();
                showHelpTipShort(R.string.tip_horizontal);
			}
        });

        butAnimationY=(Button)this.findViewById(R.id.but_animationy);
        butAnimationY.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
                setAnimationPanel(panelAnimationY);
                bottomPanelHeight=panelAnimation.getHeight();
                showHelpTipShort(R.string.tip_vertical);
			}
        });

        butAnimationR=(Button)this.findViewById(R.id.but_animationr);
        butAnimationR.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
                setAnimationPanel(panelAnimationR);
                bottomPanelHeight=panelAnimation.getHeight();
                showHelpTipShort(R.string.tip_rotate);
			}
        });

        butAnimationA=(Button)this.findViewById(R.id.but_animationa);
        butAnimationA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
                setAnimationPanel(panelAnimationA);
                bottomPanelHeight=panelAnimation.getHeight();
                showHelpTipShort(R.string.tip_blink);
			}
        });

        setZoom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Panels open only with a selected item; a negative focus, as set by done, means
				// nothing is selected.
				if (engine.getFocus()>=0) {
					initValue();
					hideBottomPanels();
	                panelZoom.setVisibility(View.VISIBLE);
	            	bottomPanelHeight=panelZoom.getHeight();
	            	showHelpTipShort(R.string.tip_resize);
				} else showHelpTipShort(R.string.tip_select);
			}
        });

        setAlpha.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (engine.getFocus()>=0) {
					initValue();
					hideBottomPanels();
	                panelAlpha.setVisibility(View.VISIBLE);
	            	bottomPanelHeight=panelAlpha.getHeight();
	            	showHelpTipShort(R.string.tip_bright);
				} else showHelpTipShort(R.string.tip_select);
			}
        });

        setAngle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (engine.getFocus()>=0) {
					initValue();
		            hideBottomPanels();
		            panelAngle.setVisibility(View.VISIBLE);
		        	bottomPanelHeight=panelAngle.getHeight();
		        	showHelpTipShort(R.string.tip_angle);
				} else {
					// Unlike the other property buttons, angle with no selection also opens the
					// help dialog.
					showDialog(DLG_HELP);
					showHelpTipShort(R.string.tip_select);
				}
			}
        });

        setAnimation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (engine.getFocus()>=0) {
					initValue();
					hideBottomPanels();
			        panelAnimation.setVisibility(View.VISIBLE);
			        // Fly mode stays on until hideBottomPanels or done turns it off.
			        engine.setFlyMode(true);
			        setAnimationPanel(panelAnimationOption);
		        	bottomPanelHeight=panelAnimation.getHeight();
		        	showHelpTipShort(R.string.tip_animate);
				} else showHelpTipShort(R.string.tip_select);
			}
        });

        setPin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (engine.getFocus()>=0) {
					initValue();
					hideBottomPanels();
					// Shows the button for the opposite action: a pinned item offers unpin, and a
					// deleted item offers add.
					if (engine.isPin()) {
						setPinOn.setVisibility(View.GONE);
						setPinOff.setVisibility(View.VISIBLE);
					} else {
						setPinOff.setVisibility(View.GONE);
						setPinOn.setVisibility(View.VISIBLE);
					}
					if (engine.isDeleted()) {
						setAddItem.setVisibility(View.VISIBLE);
						setRemoveItem.setVisibility(View.GONE);
					} else {
						setRemoveItem.setVisibility(View.VISIBLE);
						setAddItem.setVisibility(View.GONE);
					}
			        panelPin.setVisibility(View.VISIBLE);
		        	bottomPanelHeight=panelPin.getHeight();
		        	showHelpTipShort(R.string.tip_display);
				} else showHelpTipShort(R.string.tip_select);
			}
        });

        setPinOn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Changing the pin state in either direction also clears the engine's delete flag.
				engine.pin(true);
				engine.setDelete(false);
				setPinOn.setVisibility(View.GONE);
				setPinOff.setVisibility(View.VISIBLE);
				showHelpTipShort(R.string.tip_lock);
			}
        });

        setPinOff.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				engine.pin(false);
				engine.setDelete(false);
				setPinOff.setVisibility(View.GONE);
				setPinOn.setVisibility(View.VISIBLE);
				showHelpTipShort(R.string.tip_unlock);
			}
        });

        setAddItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				engine.setDelete(false);
				setRemoveItem.setVisibility(View.VISIBLE);
				setAddItem.setVisibility(View.GONE);
				showHelpTipShort(R.string.tip_show);
			}
        });

        setRemoveItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				engine.setDelete(true);
				setAddItem.setVisibility(View.VISIBLE);
				setRemoveItem.setVisibility(View.GONE);
				showHelpTipShort(R.string.tip_hide);
			}
        });

        setLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Steps one screen left, then hides the property panels and shows the arrows with
				// the screen counter.
				surface.changeScreen(-1);
				hideBottomPanels();
                showScreenInfo();
			}
        });

        setRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				surface.changeScreen(1);
				hideBottomPanels();
                showScreenInfo();
			}
        });

        setZoomBar=(SeekBar)this.findViewById(R.id.slidezoom);
        setAlphaBar=(SeekBar)this.findViewById(R.id.slidealpha);
        setAngleBar=(SeekBar)this.findViewById(R.id.slideangle);
        setAlphaChangeBar=(SeekBar)this.findViewById(R.id.slidealphachange);
        setRotateBar=(SeekBar)this.findViewById(R.id.sliderotate);
        setAnimationXBar=(SeekBar)this.findViewById(R.id.slideanimationx);
        setAnimationYBar=(SeekBar)this.findViewById(R.id.slideanimationy);

        setZoomBar.setMax(100);
        setZoomBar.setProgress(50);
        setZoomBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Maps progress 0..100 to a scale factor 0.0..2.0 in steps of 0.02: 50 gives 1.0,
				// 75 gives 1.5, 0 gives 0.0.
				float d=(progress-50)*0.02f+1;
				engine.resize(d);
			}
        });

        setAlphaBar.setMax(255);
        // The full 0..255 progress is passed unchanged to engine.alpha; the bar starts at 255.
        setAlphaBar.setProgress(255);
        setAlphaBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				engine.alpha(progress);
			}
        });

        // Angle in whole degrees, 0..360.
        setAngleBar.setMax(360);
        setAngleBar.setProgress(0);
        setAngleBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				engine.setAngle(progress);
			}
        });

        setAlphaChangeBar.setMax(255);
        setAlphaChangeBar.setProgress(0);
        setAlphaChangeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				engine.setAlphaChange(progress);
			}
        });

        // Progress 0..100 becomes a signed rotate speed: 50 is 0, 0 is -50, 100 is +50.
        setRotateBar.setMax(MAX_ROTATE_SPEED*2);
        setRotateBar.setProgress(MAX_ROTATE_SPEED);
        setRotateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				engine.setRotate(progress-MAX_ROTATE_SPEED);
			}
        });

        setAnimationXBar.setMax(100);
        setAnimationXBar.setProgress(50);
        setAnimationXBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				 // A pinned item keeps zero horizontal speed: the bar snaps back to 50, which
				 // reruns this listener with 50 and sets the same progress again, so it stops
				 // there.
				 if (engine.isPin()) {
					 seekBar.setProgress(50);
				 } else
					 engine.setSpeedH(progress-50);
			}
        });

        setAnimationYBar.setMax(100);
        setAnimationYBar.setProgress(50);
        setAnimationYBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				 // Same pin rule as the horizontal bar; unpinned, progress 0..100 gives vertical
				 // speed -50..50.
				 if (engine.isPin()) {
					 seekBar.setProgress(50);
				 } else
					 engine.setSpeedV(progress-50);
			}
        });

        // Any failure here, such as a missing file or a missing key (getProperty then returns
        // null), rewrites the file with the current values; virtualscreen may already be parsed
        // when only showtips fails.
        try {
        	FileInputStream fis=openFileInput(INIFILE);
        	Properties ini=OSLWUtil.getProperty(fis);
        	virtualscreen=Integer.parseInt(ini.getProperty("virtualscreen"));
        	showTips=ini.getProperty("showtips").equals("1");
        } catch (Exception e) {
        	saveINI();
        }

		LayoutInflater factory=LayoutInflater.from(this);
		helpView=factory.inflate(R.layout.edithelp, null);
		helpShowTips=(CheckBox)helpView.findViewById(R.id.showtip);
		// Each toggle of the help checkbox is saved at once.
		helpShowTips.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				showTips=isChecked;
				saveINI();
			}
        });
		// Set after the listener is attached, so a value that differs from the checkbox's state
		// runs the listener and rewrites the file.
		helpShowTips.setChecked(showTips);
        setScreenView=factory.inflate(R.layout.screendlg, null);
        setScreenText=(TextView)setScreenView.findViewById(R.id.setscreen);
        setScreenBar=(SeekBar)setScreenView.findViewById(R.id.screennum);
        // Progress 0..5 maps to 2..7 screens.
        setScreenBar.setMax(5);
        setScreenBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				setScreenText.setText(getString(R.string.deskscreen)+(progress+2));
				virtualscreen=progress+2;
				// Changing the screen count resets the engine's shared X and Y offsets to 0.
				OSLWEngine.OSLW_XOFFSET=OSLWEngine.OSLW_YOFFSET=0;
				saveINI();
			}
        });
        // Example: virtualscreen 5 gives progress 3; a changed progress runs the listener above,
        // which sets the label, clears the offsets and saves.
        setScreenBar.setProgress(virtualscreen-2);
	}

    /**
     * Overwrites the file with both keys; any I/O error is swallowed, so the settings just stay
     * unsaved.
     */
    public void saveINI() {
    	try {
	    	FileOutputStream fos=this.openFileOutput(INIFILE,Context.MODE_PRIVATE);
	    	String s="virtualscreen="+String.valueOf(virtualscreen)+"\n";
	    	s+="showtips="+(showTips?"1":"0");
	    	fos.write(s.getBytes(),0,s.length());
	    	fos.close();
    	} catch (Exception e) {
    	}
    }

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Besides the reset menu item, this is the only place the engine is closed.
		if (engine!=null) engine.close();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the activity saves the modifications and finishes it, so the editor does not
		// outlive a pause.
		closeSurface();
	}

	public OSLWEngine getEngine()
	{
		return engine;
	}

	public String getLWP()
	{
		return lwp;
	}

	public int getVirtualScreenNum()
	{
		return virtualscreen;
	}

	public Handler getHandler()
	{
		return handler;
	}

	/**
	 * Ends the current edit by hiding every panel including the top one, stopping fly mode and
	 * clearing the selection, so the property buttons then show the select tip.
	 */
	public void done() {
        hideBottomPanels();
        topPanel.setVisibility(View.GONE);
        engine.setFlyMode(false);
        engine.setFocus(-1);
	}

	/**
	 * Shows one of the five animation sub-panels; any other view passed in leaves all five hidden.
	 */
	public void setAnimationPanel(View v) {
        panelAnimationOption.setVisibility(View.GONE);
        panelAnimationX.setVisibility(View.GONE);
        panelAnimationY.setVisibility(View.GONE);
        panelAnimationR.setVisibility(View.GONE);
        panelAnimationA.setVisibility(View.GONE);
        v.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the arrow bar and every property panel but not the top panel, turns fly mode off and
	 * zeroes the recorded height.
	 */
	public void hideBottomPanels()
	{
        panelLeftRight.setVisibility(View.GONE);
        panelZoom.setVisibility(View.GONE);
        panelAlpha.setVisibility(View.GONE);
        panelAngle.setVisibility(View.GONE);
        panelAnimation.setVisibility(View.GONE);
        panelPin.setVisibility(View.GONE);
        engine.setFlyMode(false);
        bottomPanelHeight=0;
	}

	/**
	 * Loads the sliders from the focused item using the inverse of each listener's mapping; where
	 * a bar's progress changes, its listener runs and writes the value back to the engine.
	 */
	public void initValue()
	{
		float scale=engine.getScale();
		int alpha=engine.getAlpha();
		int speedh=engine.getSpeedH();
		int speedv=engine.getSpeedV();
		int rotate=engine.getRotate();
        int angle=engine.getAngle();
        int alphachange=engine.getAlphaChange();

        // Inverse of the zoom mapping, truncated by the int cast: scale 1.5 gives 0.5/0.02+50 =
        // 75.
        setZoomBar.setProgress((int)((scale-1)/0.02f+50));
        setAlphaBar.setProgress(alpha);
        setAlphaChangeBar.setProgress(alphachange);
        setAngleBar.setProgress(angle);
        // Rotate -50..50 goes back to 0..100; the two speeds are shifted by 50 the same way.
        setRotateBar.setProgress(MAX_ROTATE_SPEED+rotate);
        setAnimationXBar.setProgress(speedh+50);
        setAnimationYBar.setProgress(speedv+50);
	}

	/**
	 * The surface is closed before the engine saves its modifications, and the broadcast goes out
	 * only after saving and only when the edited wallpaper is the engine's default one.
	 */
	public void closeSurface() {
    	surface.close();
    	engine.saveMod();
    	if (engine.getDefaultLWP().equals(getLWP())) {
            Intent ii=new Intent();
            ii.setAction(OSLWEngine.OSLW_CLASS_RECEIVER);
            sendBroadcast(ii);
    	}

        // Clears the surface's opening and closing flags before the activity finishes.
        surface.closing=false;
        surface.opening=false;

    	finish();
	}

	/**
	 * true brings back the top panel and the arrow bar with the counter; false hides the top panel
	 * and all bottom panels.
	 */
	public void showPanel(boolean show) {
		if (show) {
			topPanel.setVisibility(View.VISIBLE);
			showScreenInfo();
		} else {
			topPanel.setVisibility(View.GONE);
	        hideBottomPanels();
		}
	}

	public void showScreenInfo() {
		// The screen index is 0-based and shown 1-based: index 0 of 5 screens reads 1/5.
		screenidxTxt.setText((surface.getScreenIdx()+1)+"/"+virtualscreen);
        panelLeftRight.setVisibility(View.VISIBLE);
    	bottomPanelHeight=panelLeftRight.getHeight();
	}

	public int getTopPanelHeight()
	{
		// A hidden top panel counts as height 0.
		return topPanel.getVisibility()==View.VISIBLE?topPanel.getHeight():0;
	}

	public int getBottomPanelHeight()
	{
		return bottomPanelHeight;
	}

	public boolean isPanelShown()
	{
		return topPanel.getVisibility()==View.VISIBLE;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// menu item ids: 1 screens, 2 reset, 3 help, 4 save
		menu.add(Menu.NONE,DLG_SCREEN,Menu.NONE,R.string.screens).setIcon(R.drawable.screen);
		menu.add(Menu.NONE,DLG_QUIT,Menu.NONE,R.string.reset).setIcon(R.drawable.reset);
	    menu.add(Menu.NONE,3,Menu.NONE,R.string.help).setIcon(R.drawable.help);
	    menu.add(Menu.NONE,4,Menu.NONE,R.string.save).setIcon(R.drawable.done);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids 1 and 2 are matched through the dialog constants, 3 and 4 as literals; any other id
		// goes to the superclass.
		switch (item.getItemId()) {
		case 3:
			showDialog(DLG_HELP);
			return true;
		case DLG_SCREEN:
			showDialog(DLG_SCREEN);
			return true;
		case DLG_QUIT:
			// reset: discard the saved modifications of this wallpaper
			new File(OSLWEngine.OSLW_PATH_MOD+"/"+lwp).delete();
			// The activity stays open after the reset; this case only deletes the file and closes
			// the engine.
			engine.close();
			return true;
		case 4:
			// Save takes the same path as onPause.
			closeSurface();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showHelpTipShort(int s) {
		// Short toast of string resource s, shown only while tips are enabled.
		if (showTips) Toast.makeText(this,getString(s),Toast.LENGTH_SHORT).show();
	}

    @Override
    public Dialog onCreateDialog(int id) {
        // showDialog builds each managed dialog once per id; both views were inflated in onCreate
        // and are reused, and an unknown id yields null.
        Dialog dialog=null;
        switch(id) {
        case DLG_HELP:
            dialog=new AlertDialog.Builder(this)
                .setIcon(R.drawable.help)
                .setTitle(R.string.help)
                .setView(helpView)
                .setPositiveButton(R.string.close,new DialogInterface.OnClickListener() {
                	@Override
					public void onClick(DialogInterface dialog,int whichButton) {
                	}
                })
                .create();
            break;
        case DLG_SCREEN:
            dialog=new AlertDialog.Builder(this)
            .setIcon(R.drawable.option)
            .setTitle(R.string.setting)
            .setView(setScreenView)
            .setPositiveButton(R.string.close,new DialogInterface.OnClickListener() {
            	@Override
				public void onClick(DialogInterface dialog,int whichButton) {
            	}
            })
            .create();
        	break;
        }
        return dialog;
    }
}
