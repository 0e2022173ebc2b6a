package de.lorrovik.TurboTacho;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BasicActivity extends AppCompatActivity {

  //The key for our shared pref.
  private static final String SHARED_PREF_NAME = "ASSISTLEVEL";
  /**
   * The file name and the key are the same string, so the theme is read from an entry named like
   * the assist level stored in a file of that same name.
   */
  private static final String THEME_KEY = "ASSISTLEVEL";

  //Our Theme
  String themeName;

  //The shared preferences
  SharedPreferences sharedPreferences;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    //Loading the theme preference
    sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
    // A missing entry yields "Default", which matches neither check below, so a first start shows
    // the Trail theme.
    themeName = sharedPreferences.getString(THEME_KEY,"Default");

    //If Eco is selected, set the Eco theme
    if(themeName.equalsIgnoreCase("Eco")){
      setTheme(R.style.EcoTheme);
    }

    //If Turbo is selected, set the Turbo theme
    else if(themeName.equalsIgnoreCase("Turbo")){
      setTheme(R.style.TurboTheme);
    }
    else{
      // setTheme runs here so that a subclass which calls super.onCreate before setContentView
      // gets its layout built with the chosen theme.
      setTheme(R.style.TrailTheme);
    }
  }
}
