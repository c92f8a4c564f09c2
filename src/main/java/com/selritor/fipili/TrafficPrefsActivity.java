/*
 * Hosts TrafficPrefsFragment in the activity content area and enables up navigation; back and home
 * both finish with RESULT_OK.
 */
package com.selritor.fipili;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.selritor.fragment.TrafficPrefsFragment;

public class TrafficPrefsActivity extends AppCompatActivity {

  @Override
  public void onActivityResult(int requestCode,
                               int resultCode,
                               Intent data) {
    // Only delegates; no request code is handled here.
    super.onActivityResult(requestCode,
            resultCode,
            data);
  }

  @Override
  public void onBackPressed() {
    // The result is always OK, whatever the fragment changed.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null){
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    // configura il layout dell'activity con un fragment
    getFragmentManager().
            beginTransaction().
            replace(android.R.id.content,
                    new TrafficPrefsFragment()).commit();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Home finishes through onBackPressed, and the item is still passed to the superclass
      // afterwards.
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }
}
