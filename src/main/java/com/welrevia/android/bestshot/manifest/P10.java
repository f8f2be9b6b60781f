/*
 * Shows a movie screen drawn by an OpenGL renderer, but only when the movies folder on external
 * storage has entries. Otherwise a blocking dialog sends the user back. Each resume or orientation
 * change inflates a fresh layout with a new renderer and surface. Touches and a save broadcast are
 * forwarded to the current renderer.
 */
package com.welrevia.android.bestshot.manifest;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welrevia.android.bestshot.util.DeviceChecker;
import com.welrevia.android.bestshot.util.Resource;
import com.welrevia.android.bestshot.util.dialog.AlertDialogEx;
import com.welrevia.android.bestshot.view.rendere.P10Renderer;

import java.io.File;

public class P10 extends BaseManifest implements View.OnTouchListener
{
  private P10Renderer mRender;

  /**
   * constructor
   * @param context
   */
  public P10(BaseActivity context){
    super(context, "com.welrevia.bestshot.P01");
    mContext = context;
  }

  @Override
  public void onCreate(Bundle savedInstance){
    super.onCreate(savedInstance);
    // A translucent window format lets the GL surface show through behind the layout.
    mContext.getWindow().setFormat(PixelFormat.TRANSLUCENT);
  }

  @Override
  public void onResume(){
    super.onResume();
    // Lists the movies folder named by the "movies_path" resource. A missing folder gives null,
    // and an empty one gives length zero; both lead to the dialog.
    File sdDir = Environment.getExternalStorageDirectory();
    File dir = new File(sdDir.getAbsolutePath(), Resource.getString(mContext, "movies_path"));
    String movies[] = dir.list();
    if(movies == null || movies.length == 0){ // no movies
      showMovieNothingDialog();
    }else{
      setLayoutItems(mContext.getResources().getConfiguration().orientation);
    }
  }

  @Override
  public void onPause(){
    super.onPause();
    // Stops the renderer before the layout is replaced by "main", which drops the GL surface.
    if(mRender != null) mRender.finish();
    mContext.setContentView(Resource.getLayoutId(mContext, "main"));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig){
    super.onConfigurationChanged(newConfig);
    // The old renderer is finished because setLayoutItems builds a new one along with a new
    // surface.
    if(mRender != null) mRender.finish();
    setLayoutItems(newConfig.orientation);
  }

  // interface View.OnTouchListener
  @Override
  public boolean onTouch(View v, MotionEvent e){
    // Touches are consumed only while a renderer exists.
    return (mRender == null) ? false : mRender.onTouchEvent(e);
  }

  /**
   * Handles broadcasts for this screen.
   * @param con Context
   * @param intent Intent
   */
  @Override
  public boolean onReceive(Context con, Intent intent){
    boolean ret;
    String action = intent.getAction();

    // This action is fully handled here and is not passed to the base class.
    if(action.equals("com.welrevia.android.bestshot.ACTION_P10_ITEM_NOTHING")){
      showMovieNothingDialog();
      ret = true;
    }else{
      if(action.equals("com.welrevia.bestshot.P07")){
        // The renderer saves first, then the base class still handles the action.
        mRender.onSave();
      }
      ret = super.onReceive(con, intent);
    }
    return ret;
  }

  private void setLayoutItems(int orientation){

    // inflate
    if(DeviceChecker.isEchoDevice(mContext)){
      // Devices reported by DeviceChecker get their own layout; both layouts must hold views named
      // "p10_layout", "back" and "home".
      mContext.setContentView(Resource.getLayoutId(mContext, "p10_layout_echo"));
    }else{
      mContext.setContentView(Resource.getLayoutId(mContext, "p10_layout"));
    }
    mRender = new P10Renderer(mContext, mBean);
    FrameLayout fl = (FrameLayout)Resource.findView(mContext, "p10_layout");
    GLSurfaceView glv = new GLSurfaceView(mContext);
    // Passing false requests a configuration without a depth buffer.
    glv.setEGLConfigChooser(false);
    glv.setRenderer(mRender);
    glv.setOnTouchListener(this);
    // The surface is added as a child of the frame, so each call builds a fresh surface tied to
    // the new renderer.
    fl.addView(glv);

    View b = Resource.findView(mContext, "back");
    b.setVisibility(View.VISIBLE);

    b = Resource.findView(mContext, "home");
    b.setVisibility(View.VISIBLE);
  }

  private void showMovieNothingDialog(){
    AlertDialogEx dialog = new AlertDialogEx(mContext);
    // Not cancelable, so the OK button is the only way out. It broadcasts the back-button action
    // to leave the screen, then dismisses the dialog.
    dialog.setGravity(Gravity.TOP).
            setTitle(Resource.getString(mContext, "title_alertdialog")).
            setMessage(Resource.getString(mContext, "error_public_movie_nothing")).
            setCancelable(false).
            setPositiveButton(Resource.getString(mContext, "ok"),
              new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                  mContext.sendBroadcast(new Intent("com.welrevia.android.bestshot.ACTION_BACK_BUTTON_DOWN"));
                  dialog.dismiss();
                }
              }
      ).show();
  }
}
