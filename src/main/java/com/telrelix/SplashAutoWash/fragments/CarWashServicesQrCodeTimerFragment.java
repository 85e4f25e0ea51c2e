/*
 * Shows the confirmation screen for a timer wash. It reads the order parameters from the fragment
 * arguments and saves them to shared preferences under timer-specific keys. It then shows the
 * carwash logo and the selected program name and animates the views in. When the scan button is
 * pressed, it passes the same parameter map on to the scan screen. The context field is set on
 * attach and cleared on detach, so onViewCreated depends on running between those two callbacks
 * for image loading and animations.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.util.HashMap;

public class CarWashServicesQrCodeTimerFragment extends Fragment {

	FrameLayout frameLayout;
	/**
	 * Holds the host context while attached; it is null after onDetach and before either onAttach
	 * overload runs.
	 */
	Context context;

	public CarWashServicesQrCodeTimerFragment() {

	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);		
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Context)...");		
		// Both onAttach overloads funnel into one setter, so the field gets set whichever overload
		// the platform invokes.
		onAttachToContext(context);	
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onAttach(Activity)...");
		onAttachToContext(activity);	
	}


	private void onAttachToContext(Context context) {
		this.context = context;		
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreate...");		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onCreateView...");		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_car_wash_services_qr_code_timer, container, false);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Log.i("INFO", "Inside CarWashServicesQrCodeAutomaticFragment onViewCreated...");		

		// The arguments must carry a HashMap under BUNDLE_PARAMETERS_MAP; if there are no
		// arguments, getArguments returns null and the next line throws.
		Bundle bundle = this.getArguments();
		@SuppressWarnings("unchecked")
		final HashMap<String, String> parametersMap = (HashMap<String, String>) bundle.getSerializable("BUNDLE_PARAMETERS_MAP");

		// A missing key yields null here, and putString with a null value removes that preference
		// instead of storing it.
		String orderReferenceId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_ORDER_REFERENCE_ID");		
		String selectedProgramId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_ID");
		String selectedProgramName = parametersMap.get("com.telrelix.SplashAutoWash.KEY_SELECTED_PROGRAM_NAME");
		String transactionId = parametersMap.get("com.telrelix.SplashAutoWash.KEY_TRANSACTION_ID");
		String posType = parametersMap.get("com.telrelix.SplashAutoWash.KEY_POS_TYPE");

		///////////////////////////////////////////////////////////////////////////
		// 
		// Save shared preference settings
		//
		SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Activity.MODE_PRIVATE);
		// The five values are stored so the order can be found again later under the QR_CODE_TIMER
		// keys.
		SharedPreferences.Editor editor = sharedPreferences.edit();		
		editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_ORDER_REFERENCE_ID", orderReferenceId);
		editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_ID", selectedProgramId);
		editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PROGRAM_NAME", selectedProgramName);
		editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_PREAUTHORIZATION_TRANSACTION_ID", transactionId);
		editor.putString("com.telrelix.SplashAutoWash.KEY_QR_CODE_TIMER_POS_TYPE", posType);
		// commit writes synchronously, so the values are persisted before the user can press the
		// scan button.
		editor.commit();
		//
		///////////////////////////////////////////////////////////////////////////

		//The logo for the carwash app 
		JSONObject carwashservicesObject = AppManager.getInstance().appContent.optJSONObject("carwashservices");
		// optJSONObject returns null when appContent has no carwashservices entry, so this call
		// would then throw.
		String logoImageUrl = carwashservicesObject.optString("carWashLogoImageUrl");
		ImageView imgAppLogo = (ImageView) view.findViewById(R.id.img_car_wash_services_app_logo);		
		// Picasso loads the image asynchronously, so the logo may appear after the slide-in
		// animation has started.
		Picasso.with(this.context).load(logoImageUrl).into(imgAppLogo);

		//Show the program name
		final TextView textProgramName = (TextView) view.findViewById(R.id.text_car_wash_services_program_name);
		// The name comes straight from the parameter map, so a missing key leaves the view with no
		// text.
		textProgramName.setText(selectedProgramName);

		Button buttonScanQrCode = (Button) view.findViewById(R.id.button_car_wash_services_scan_qr_code);
		// parametersMap is final so the anonymous listener can pass the same map, unchanged, to
		// the next screen.
		buttonScanQrCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("INFO", "Pressed SCAN QR CODE...");
				v.playSoundEffect(SoundEffectConstants.CLICK);
				((TabsActivity)getActivity()).displayFragment("CarWashServicesQrCodeTimerScan", "", false, parametersMap);
			}
		});

		//Animations
		Animation animSlideDownFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_top_fade_in);
		Animation animSlideLeftFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_left_fade_in);
		Animation animSlideUpFadeIn = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom_fade_in);

		TextView textThankYou = (TextView) view.findViewById(R.id.text_car_wash_services_thank_you);
		TextView textInstructions = (TextView) view.findViewById(R.id.text_car_wash_services_instructions);

		//Start the animations
		imgAppLogo.startAnimation(animSlideDownFadeIn);
		// One Animation instance is shared by three views, so the thank-you text, program name and
		// instructions slide in from the left together.
		textThankYou.startAnimation(animSlideLeftFadeIn);
		textProgramName.startAnimation(animSlideLeftFadeIn);
		textInstructions.startAnimation(animSlideLeftFadeIn);				
		buttonScanQrCode.startAnimation(animSlideUpFadeIn);

	}


	@Override
	public void onStart() {

		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStart...");
		super.onStart();
	}


	@Override
	public void onStop() {

		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onStop...");
		super.onStop();
	}


	@Override
	public void onDetach() {

		Log.i("INFO", "Inside CarWashServicesQrCodeTimerFragment onDetach...");
		super.onDetach();
		// The context is cleared after super.onDetach so the detached fragment no longer holds the
		// activity.
		context = null;		
	}

}
