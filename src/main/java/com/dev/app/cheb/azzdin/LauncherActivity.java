/*
 * Builds the list once, in onCreate, from the package's declared activities. It keeps those whose
 * class is AndromoActivity or a subclass of it and shows their manifest labels in a plain list.
 * classNames and the adapter's labels are filled in the same order, so a tapped position also
 * indexes the matching class name. That class is then started by its explicit component name.
 */
package com.dev.app.cheb.azzdin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/*
 * The start screen: lists the app's screens (the manifest's activities that extend AndromoActivity)
 * by their labels and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {
  /**
   * Parallel to the adapter's labels: entry i is the class behind list row i, and it is filled
   * only in onCreate.
   */
  private final List<String> classNames = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    List<String> labels = new ArrayList<>();
    PackageManager packageManager = getPackageManager();
    try {
      for (ActivityInfo info : packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
        // Class.forName loads each declared activity class so its type can be tested.
        if (AndromoActivity.class.isAssignableFrom(Class.forName(info.name))) {
          classNames.add(info.name);
          labels.add(info.loadLabel(packageManager).toString());
        }
      }
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      // A declared activity whose class cannot be loaded stops the screen from opening at all.
      throw new IllegalStateException(e);
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(LauncherActivity.this, classNames.get(position)));
      }
    });
    setContentView(list);
  }
}
