/*
 * The settings screen for the automation plug-in offers three modes: a channel typed as text, a
 * source chosen from one spinner, or a command chosen from another. OK returns a bundle and a
 * short blurb that describes the choice. The stored command id is a TaskerCommand ordinal. Source
 * spinner positions map to the first ordinals and command spinner positions follow them, so both
 * string arrays must stay in the enum's order. On first creation, a bundle saved earlier is read
 * back to restore the mode and the selection.
 */
package com.draviria.apple1.tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.draviria.apple1.phone.R;
import com.draviria.apple1.analytics.AnalyticsTracker;
import com.draviria.apple1.ui.DeviceTypeAdapter;

/**
 * This is the "edit" activity for a Locale Plug-in.
 */
public final class EditActivity extends Activity implements View.OnClickListener {

	/**
	 * Chooses which widget the OK button reads, which command is stored, and which blurb prefix is
	 * used.
	 */
	private static enum Mode {
		MODE_CHANNEL,
		MODE_SOURCE,
		MODE_COMMAND
	}
	
	private Spinner commandSpinner;
	private Spinner sourceSpinner;
	private EditText channelText;
	private RadioButton commandRadio;
	private RadioButton channelRadio;
	private RadioButton sourceRadio;
	
	/**
	 * Set to MODE_CHANNEL in onCreate; changed only by the radio clicks or a restored bundle.
	 */
	private Mode mode;
	
	private Bundle buildResultBundle() {
		
		Bundle resultBundle = new Bundle();
        
		switch (mode) {
			case MODE_CHANNEL:
				// Channel mode stores TV_COMMAND_CHANNEL with the typed text; createBundle omits
				// empty text, so isValid later rejects such a bundle.
				resultBundle = TaskerBundles.createBundle(this, TaskerCommand.TV_COMMAND_CHANNEL, getSelectedValue());
				break;
			
			case MODE_SOURCE:
				final int sourcePosition = sourceSpinner.getSelectedItemPosition();
				// The position is the ordinal itself: position 0 gives TV_COMMAND_SOURCE_HDMI1 and
				// position 3 gives TV_COMMAND_SOURCE_HDMI4.
				resultBundle = TaskerBundles.createBundle(this, TaskerCommand.values()[sourcePosition], null);
				break;
				
			case MODE_COMMAND:
				// Command positions are offset by the source count: with eight sources, command
				// position 0 becomes ordinal 8, TV_COMMAND_TURN_OFF_TV.
				final int commPos = commandSpinner.getSelectedItemPosition() + sourceSpinner.getAdapter().getCount();
				resultBundle = TaskerBundles.createBundle(this, TaskerCommand.values()[commPos], null);
				break;
		}
		return resultBundle;
	}	
	
	private void setMode(Mode mode) {
		this.mode = mode;
	}
	
	/**
	 * True for ordinals 0 to source count minus 1, for example 0 to 7 with eight sources.
	 */
	private boolean isSourceIndex(int index) {
		return index < sourceSpinner.getAdapter().getCount();
	}
	
	/**
	 * Gives the localized label for the current mode, which the OK handler joins to the selected
	 * value to form the blurb.
	 */
	private String getPrefix() {
		
		String prefix = null;
		switch (mode) {
			case MODE_CHANNEL:
				prefix = getString(R.string.tasker_plugin_prefix_channel);
				break;
				
			case MODE_SOURCE:
				prefix = getString(R.string.tasker_plugin_prefix_source);
				break;
				
			case MODE_COMMAND:
				prefix = getString(R.string.tasker_plugin_prefix_command);
				break;
		}		
		return prefix;
	}
	
	/**
	 * Reads the live widget for the current mode, meaning the typed text or the displayed spinner
	 * string; only the channel text also goes into the bundle.
	 */
	private String getSelectedValue() {
		
		String value = null;
		switch (mode) {
			case MODE_CHANNEL:
				value = channelText.getText().toString();
				break;
				
			case MODE_SOURCE:
				value = (String) sourceSpinner.getSelectedItem();
				break;
				
			case MODE_COMMAND:
				value = (String) commandSpinner.getSelectedItem();
				break;
		}
		return value;
	}
	
	@Override
	public void onClick(View v) {
		
		final int id = v.getId();
		// Each radio enables only its own mode's widget, so the other inputs cannot change while
		// they are ignored.
		if (id == R.id.tasker_plugin_channel_radio_button) {
			
			setMode(Mode.MODE_CHANNEL);
			commandSpinner.setEnabled(false);
			sourceSpinner.setEnabled(false);
			channelText.setEnabled(true);
			
		} else if (id == R.id.tasker_plugin_source_radio_button) {
			
			setMode(Mode.MODE_SOURCE);
			commandSpinner.setEnabled(false);
			sourceSpinner.setEnabled(true);
			channelText.setEnabled(false);

		} else if (id == R.id.tasker_plugin_command_radio_button) {
			
			setMode(Mode.MODE_COMMAND);
			commandSpinner.setEnabled(true);
			sourceSpinner.setEnabled(false);
			channelText.setEnabled(false);

		} else if (id == R.id.tasker_plugin_cancel_button) {
			// Cancel returns no bundle.
			setResult(Activity.RESULT_CANCELED, new Intent());           
            finish();
            
		} else if (id == R.id.tasker_plugin_ok_button) {
			
			final Intent resultIntent = new Intent();
			
			// The bundle goes under the host's bundle key and is later delivered to
			// TaskerCommandReceiver; the blurb is the prefix, a space and the value, such as a
			// channel prefix followed by "12".
			resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", buildResultBundle());	
	        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getPrefix() + " " + getSelectedValue());            
	        
	        setResult(RESULT_OK, resultIntent);              
	        finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Null when the launching intent carries no saved bundle, which makes isValid false below.
		final Bundle receivedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		setContentView(R.layout.tasker_edit_plugin_layout);
		
		channelRadio = (RadioButton) findViewById(R.id.tasker_plugin_channel_radio_button);
		// Channel is the default mode, so both spinners start disabled and the text field starts
		// enabled.
		setMode(Mode.MODE_CHANNEL);
		channelRadio.setOnClickListener(this);
		
		channelText = (EditText) findViewById(R.id.tasker_plugin_channel_textfield);
		
		commandRadio = (RadioButton) findViewById(R.id.tasker_plugin_command_radio_button);
		commandRadio.setOnClickListener(this);		
		commandSpinner = (Spinner)findViewById(R.id.tasker_plugin_command_spinner);
        // Both spinners show string arrays whose positions stand for TaskerCommand ordinals, as
        // mapped in buildResultBundle.
        ArrayAdapter<String> adapter = new DeviceTypeAdapter(this, 0, getResources().getStringArray(R.array.tasker_commands));        
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        commandSpinner.setAdapter(adapter);	
        commandSpinner.setEnabled(false);
        
        sourceRadio = (RadioButton) findViewById(R.id.tasker_plugin_source_radio_button);
		sourceRadio.setOnClickListener(this);          
        sourceSpinner = (Spinner)findViewById(R.id.tasker_plugin_source_spinner);
        adapter = new DeviceTypeAdapter(this, 0, getResources().getStringArray(R.array.tasker_sources));   
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);   
        sourceSpinner.setEnabled(false);
        
        View button = findViewById(R.id.tasker_plugin_cancel_button);      
        // Buttons are null-checked, so a layout without them still loads, just without those
        // actions.
        if (button != null) {
        	button.setOnClickListener(this);
        }

        button = findViewById(R.id.tasker_plugin_ok_button);      
        if (button != null) {
        	button.setOnClickListener(this);
        }
		
		// The saved choice is applied only when savedInstanceState is null, so a recreated
		// activity does not re-apply it.
		if ((savedInstanceState == null) && TaskerBundles.isValid(receivedBundle)) {
			
			final int id = receivedBundle.getInt("com.draviria.apple1.extra.COMMAND_ID");
			
			// The channel id is tested before the source range; only the text is filled, since
			// channel is already the mode.
			if (TaskerCommand.TV_COMMAND_CHANNEL.ordinal() == id) {
				
				channelText.setText(receivedBundle.getString("com.draviria.apple1.extra.COMMAND_DATA"));
			
			} else if (isSourceIndex(id)) {
				
				setMode(Mode.MODE_SOURCE);
				sourceRadio.setChecked(true);
				commandSpinner.setEnabled(false);
				sourceSpinner.setEnabled(true);
				channelText.setEnabled(false);
				// Source ids are spinner positions directly, mirroring buildResultBundle.
				sourceSpinner.setSelection(id);
				
			} else {
			
				setMode(Mode.MODE_COMMAND);
				commandSpinner.setEnabled(true);
				sourceSpinner.setEnabled(false);
				channelText.setEnabled(false);
				commandRadio.setChecked(true);	
				// Reverses the offset from buildResultBundle: ordinal 8 with eight sources selects
				// command position 0.
				commandSpinner.setSelection(id - sourceSpinner.getAdapter().getCount());
			}
		}
		
		AnalyticsTracker.logTaskerPlugIn();
	}
}
