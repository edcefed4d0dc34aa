/*
 * Adds nothing to TitleActivity; onCreate only passes the saved state up.
 */
package net.galrinia.greepachi;

import android.os.Bundle;

public class GreePachiActivity extends TitleActivity {

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
	super.onCreate(savedInstanceState);
 }

}
