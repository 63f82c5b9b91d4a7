/*
 * Shows an about screen with the app title and an identification line built from MainActivity's
 * subsid value, taken from the shared MainActivity instance, and closes when its button is tapped.
 */
package com.zaldavia.motoristaAceCopilot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends Activity {

	private MainActivity application;
	
	public About() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById lookups below, or they return null.
		setContentView(R.layout.about);		
		// If getMainApp returns null, the getAppTitle call below throws NullPointerException.
		this.application = MainActivity.getMainApp();

		TextView txtAboutVersion = (TextView) getWindow().findViewById(R.id.txtAboutVersion);
		txtAboutVersion.setText(application.getAppTitle());
		
		TextView txtAboutMacAdd = (TextView) getWindow().findViewById(R.id.txtAboutMacAdd);
		txtAboutMacAdd.setText("Identificacao: " + application.getSubsid());
		
		Button btnAboutFechar=(Button)getWindow().findViewById(R.id.btnAboutFechar); 
        btnAboutFechar.setOnClickListener (new View.OnClickListener() { 
            public void onClick(View v){ 
            	finish(); 
            } 
        });
	}

}
