/*
 * Makes sure microphone permission is granted before showing the tuner fragment. On first creation
 * the activity checks RECORD_AUDIO, asks for it directly or after a rationale dialog, and finishes
 * if the user cancels or denies. A granted check or result only sets allowCommitOnResume, and
 * onResume reads and clears that flag. The fragment transaction is therefore committed from
 * onResume, not from the check or the permission callback. The menu key opens the Preferences
 * screen.
 */
package com.tallarel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class TunerActivity
  extends AppCompatActivity
{
  private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 123;
  private static final String TUNER_FRAGMENT_TAG = "tuner-fragment";
  /**
   * Set when permission is known to be granted and cleared at the end of every onResume, so the
   * tuner is started at most once per grant.
   */
  private boolean allowCommitOnResume = false;
  /**
   * Kept so the same TunerFragment instance is reused if the tag lookup in startTuner finds
   * nothing.
   */
  private Fragment fragment;
  
  private void runtimePermissionCheck()
  {
    System.out.println("runtimePermissionCheck");
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
    {
      System.out.println("PERMISSION_NOT_GRANTED");
      // Returns true after an earlier denial, so the user sees the explanation before the system
      // prompt is shown again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
      {
        showRequestPermissionRationaleDialog();
        return;
      }
      System.out.println("requestPermission");
      requestPermission();
      return;
    }
    // Already granted: nothing is started here, and the upcoming onResume starts the tuner.
    this.allowCommitOnResume = true;
  }
  
  private void showRequestPermissionRationaleDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_AppCompat_Dialog_Alert));
    builder.setMessage(R.string.dialog_message).setTitle(R.string.dialog_title);
    AlertDialog alertDialog = builder.create();
    // OK asks again through the system prompt, and the answer arrives in
    // onRequestPermissionsResult.
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialogInterface, int which)
      {
        TunerActivity.this.requestPermission();
      }
    });
    // Cancel closes the whole activity, because the tuner cannot run without the microphone.
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialogInterface, int which)
      {
        dialogInterface.dismiss();
        TunerActivity.this.finish();
      }
    });
    alertDialog.show();
  }
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tuner);
    // The check runs only on a fresh start; when a saved state exists, the fragment manager
    // restores any tuner fragment that was added before.
    if (savedInstanceState == null)
    {
      runtimePermissionCheck();
      return;
    }
    System.out.println("onSaveInstance not null");
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode != KeyEvent.KEYCODE_MENU) {
      return super.onKeyDown(keyCode, event);
    }
    startActivity(new Intent(this, Preferences.class));
    return true;
  }
  
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode == MY_PERMISSIONS_REQUEST_RECORD_AUDIO)
    {
      // An empty result array, which happens when the request is interrupted, is handled like a
      // denial and finishes the activity.
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
      {
        // The activity resumes after the permission prompt closes, so onResume sees this flag and
        // starts the tuner.
        this.allowCommitOnResume = true;
        return;
      }
      finish();
    }
  }
  
  protected void onPause()
  {
    super.onPause();
    System.out.println("onPause");
  }
  
  protected void onResume()
  {
    super.onResume();
    System.out.println("onResume");
    if (this.allowCommitOnResume) {
      startTuner();
    }
    // The flag is reset whether or not the tuner was started, so later resumes do not commit
    // again.
    this.allowCommitOnResume = false;
  }
  
  public void requestPermission()
  {
    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
  }
  
  public void startTuner()
  {
    System.out.println("startTuner");
    // The tag lookup stops a second tuner fragment from being added when one is already attached,
    // for example after a restore.
    if (getSupportFragmentManager().findFragmentByTag(TUNER_FRAGMENT_TAG) == null)
    {
      if (this.fragment == null) {
        this.fragment = new TunerFragment();
      }
      getSupportFragmentManager().beginTransaction().replace(R.id.container, this.fragment, TUNER_FRAGMENT_TAG).commit();
    }
  }
}
