/*
 * Activity adding nothing to TitleActivity; its onCreate override only calls the superclass.
 */
package net.talveren.android.pf.greeapp3358;

import android.os.Bundle;

import net.galrinia.greepachi.TitleActivity;

public class GreePachiActivity extends TitleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

}
