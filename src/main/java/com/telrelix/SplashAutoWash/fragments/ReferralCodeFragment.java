/*
 * Shows the signed-in user's referral code with copy and share actions, or sends a signed-out user
 * to the account overview screen. onViewCreated checks the saved login flag and the fragment
 * arguments, wires every listener, and then calls refreshView. refreshView reads the shared
 * appContent JSON and builds the invite texts into fields that the click listeners read only when
 * tapped. If the code is still the "....." placeholder, refreshView asks the host activity to
 * fetch content under a source tag. The receiver registered between onStart and onStop calls
 * refreshView again when a broadcast with that tag arrives.
 */
package com.telrelix.SplashAutoWash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrelix.SplashAutoWash.R;
import com.telrelix.SplashAutoWash.activities.BaseActivity;
import com.telrelix.SplashAutoWash.activities.TabsActivity;
import com.telrelix.SplashAutoWash.utilities.AppManager;
import com.telrelix.SplashAutoWash.utilities.Constants;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralCodeFragment extends Fragment {
	/**
	 * Host context, set by both onAttach overloads and cleared in onDetach; used for toasts,
	 * Picasso and the AppManager styling calls, so those need the fragment to be attached.
	 */
	Context context;
	/**
	 * Assigned only in the signed-in branch of onViewCreated; refreshView writes the current code
	 * into it.
	 */
	TextView referralCode;
	/**
	 * Held in a field because the clipboard label, the email subject and every invite message
	 * built in refreshView need it after onViewCreated has returned.
	 */
	String sAppName;
	/**
	 * Each invite text is rebuilt on every refreshView, and the click listeners read the field at
	 * tap time, so a share after a refresh sends the newer code.
	 */
	String emailInviteMessage;
	String smsInviteMessage;
	String facebookInviteMessage;
	String twitterInviteMessage;
	String whatsAppInviteMessage;
	/**
	 * A new receiver is created on each onStart and the same instance is unregistered in onStop;
	 * the two calls must stay paired.
	 */
	BroadcastReceiver broadcastReceiver;
	FrameLayout frameLayout;
	/**
	 * Both attach overloads funnel into one assignment, so if both run for the same host the
	 * second simply stores the same context again.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
		
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
		
		onAttachToContext(activity);
	}
	
	/**
	 * Shared target of both onAttach overloads, keeping the stored context in one place.
	 */
	private void onAttachToContext(Context context) {
		
		this.context = context;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.i("INFO", "Inside ReferralCodeFragment onStart...");
		
		// Only this one action is registered; the receiver filters further by the source extra.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED");
		broadcastReceiver = new ReferralCodeFragmentReceiver(this);
		getActivity().registerReceiver(broadcastReceiver, filter);
	}
	
	@Override
	public void onStop() {
		super.onStop();

		Log.i("INFO", "Inside ReferralCodeFragment onStop...");
		
		// Unregistering here means broadcasts sent while the fragment is stopped are not delivered
		// to it.
		getActivity().unregisterReceiver(broadcastReceiver);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View fragmentView = inflater.inflate(R.layout.fragment_referral_code, container, false);
		
		return fragmentView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");
		
		try {
			// A missing login flag reads as false, which sends the user down the redirect branch.
			SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
			boolean bUserLoggedIn = settings.getBoolean("com.telrelix.SplashAutoWash.KEY_USER_LOGGED_IN", false);
			
			// Arguments are read before the branch because the signed-out branch forwards them.
			// getArguments must be non-null here, or setup stops with an uncaught exception.
			final String SPLASH_FRAGMENT_ID = getArguments().getString("FRAGMENT_ID");
			final String SPLASH_MENU_ITEM_TITLE = getArguments().getString("MENU_ITEM_TITLE");
			boolean bIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
			
			// Signed-in path: style the toolbar, wire all actions, then fill the texts through
			// refreshView.
			if (bUserLoggedIn) {
				((FrameLayout) view.findViewById(R.id.fragment_referral_code_container)).setBackgroundColor(Constants.COLOR_WHITE);
				
				//Set the appropriate screen style
				final TextView textTopToolbarTitle = view.findViewById(R.id.top_toolbar_referral_code_title);
				textTopToolbarTitle.setText(SPLASH_MENU_ITEM_TITLE);
				
				ImageView imgViewBack = view.findViewById(R.id.img_referral_code_back_button);
				// The back arrow always returns to the More screen, whatever screen opened this
				// one.
				imgViewBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed BACK");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);
						
						//Go back to the More menu screen!
						((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
					}
				});
				
				//Is the back button included or not?
				imgViewBack.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);
				
				//Configure the Back Button Image
				AppManager.getInstance().configureBackButtonImage(context, imgViewBack);

				RelativeLayout relativeTopToolbar = view.findViewById(R.id.top_toolbar_referral_code);
				// Applies the shared toolbar look to the bar, its title and the back arrow
				// together.
				AppManager.getInstance().configureNavigationBarAppearance(context, relativeTopToolbar, textTopToolbarTitle, imgViewBack);

				ImageView imgViewGiftBox = view.findViewById(R.id.img_referral_code_gift_box);
				String sReferralBonusImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralBonusImageUrl");
				// The image loads only when the URL is non-empty and contains "http" somewhere.
				// Otherwise the image from the layout stays; the placeholder drawable shows only
				// while Picasso is loading.
				if (!sReferralBonusImageUrl.isEmpty() && (sReferralBonusImageUrl.indexOf("http") >= 0)) {
					Picasso.with(context).load(sReferralBonusImageUrl).placeholder(R.drawable.referral_bonus_loading).into(imgViewGiftBox);
				}
				
				// getJSONObject and getString throw JSONException if the key is absent. The catch
				// at the end then skips every later step, so the listeners below would not be
				// wired.
				JSONObject joReferralCodeContent = AppManager.getInstance().appContent.getJSONObject("referralcode");
				
				String sReferralDescription = joReferralCodeContent.getString("referralIncentiveDescription");
				TextView textReferralDescription = view.findViewById(R.id.text_referral_incentive_description);
				textReferralDescription.setText(sReferralDescription);
				
				TextView textReferralHistory = view.findViewById(R.id.text_referral_history);
				textReferralHistory.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);
						
						//Go to the Referral History screen!
						((TabsActivity) getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
					}
				});
				
				// Must be set before refreshView runs at the end of this block, or the invite
				// texts would contain "null" in place of the app name.
				sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");
				
				referralCode = view.findViewById(R.id.text_referral_code);
				referralCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Touched Referral Code...");
						
						//Copy Code to Clipboard!
						String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
						// "....." marks a code that has not loaded yet, so nothing is copied and
						// no toast appears until the real code arrives.
						if (!sReferralCode.equals(".....")) {
							ClipboardManager clipboard = (ClipboardManager)AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
							// The clip label carries the app name, for example "Splash Referral
							// Code", while the clip text is the bare code.
							ClipData clip = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);
							clipboard.setPrimaryClip(clip);
							
							Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
					}
				});
				
				ImageButton imgEmailInviteButton = view.findViewById(R.id.button_referral_email_invite);
				imgEmailInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed EMAIL INVITE");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);

						Intent email = new Intent(Intent.ACTION_SEND);
						// The MIME type limits the chooser to apps that handle it. Html.fromHtml
						// on the next line turns the strong and br markup in emailInviteMessage
						// into styled text.
						email.setType("text/email");
						email.putExtra(Intent.EXTRA_SUBJECT, AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT") + sAppName + "!");
						email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
						startActivity(Intent.createChooser(email, "Send Email"));
					}
				});
				
				ImageButton imgFacebookInviteButton = view.findViewById(R.id.button_referral_facebook_invite);
				imgFacebookInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed FACEBOOK INVITE");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);
						
						// Kept as the target when no location matches the stored id or when
						// encoding fails.
						String sFacebookShareUrl = "https://www.facebook.com";
						
						SharedPreferences settings = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
						String sLocationId = settings.getString("com.telrelix.SplashAutoWash.KEY_LOCATION_ID", "");
						
						//Get the web address of the selected location
						String sLocationWebAddress = null;
						// Linear scan that stops at the first location whose locationId equals the
						// saved id.
						JSONArray jaLocationsList = AppManager.getInstance().appContent.optJSONArray("locations");
						for (int j = 0; j < jaLocationsList.length(); j++) {
							JSONObject joLocation = jaLocationsList.optJSONObject(j);
							String sJsonLocationId = joLocation.optString("locationId");
							if (sLocationId.equals(sJsonLocationId)) {
								sLocationWebAddress = joLocation.optString("locationWebAddress");
								
								break;
							}
						}
						
						if (sLocationWebAddress != null) {
							try {
								sFacebookShareUrl = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(sLocationWebAddress, "UTF-8");
							}
							catch (Exception exception) {
								Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
							}
						}
						
						Log.i("INFO", "Facebook URL for Sharing [" + sFacebookShareUrl + "]");
						
						// ACTION_VIEW hands the URL to whichever browser or app handles it.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sFacebookShareUrl));
						
						startActivity(intent);
					}
				});
				
				ImageButton imgTwitterInviteButton = view.findViewById(R.id.button_referral_twitter_invite);
				imgTwitterInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed TWITTER INVITE");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);
						
						String sTwitterUrl = "https://www.twitter.com";
						try {
							// URLEncoder uses form encoding, so spaces become '+' and the quotes
							// and the ':' of the store links are percent-escaped.
							sTwitterUrl = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterInviteMessage, "UTF-8");
						}
						catch (Exception exception) {
							Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
						}
						
						Log.i("INFO", "Twitter URL for Sharing [" + sTwitterUrl + "]");
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sTwitterUrl));
						
						startActivity(intent);
					}
				});
				
				ImageButton imgWhatsAppInviteButton = view.findViewById(R.id.button_referral_whatsapp_invite);
				imgWhatsAppInviteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Log.i("INFO", "Pressed WHATSAPP INVITE");
						
						view.playSoundEffect(SoundEffectConstants.CLICK);
						
						String sWhatsAppUrl = "https://www.whatsapp.com/";
						try {
							// The message is passed in the text query parameter and encoded the
							// same way as the tweet text.
							sWhatsAppUrl = "https://wa.me/?text=" + URLEncoder.encode(whatsAppInviteMessage, "UTF-8");
						}
						catch (Exception exception) {
							Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
						}
						
						Log.i("INFO", "WhatsApp URL for Sharing [" + sWhatsAppUrl + "]");
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(sWhatsAppUrl));
						
						startActivity(intent);
					}
				});
				
				TextView textReferralCodeTitle = view.findViewById(R.id.text_referral_code_title);
				// Same view id as textReferralHistory above, so this label text lands on the
				// clickable history link.
				TextView textReferralHistoryLabel = view.findViewById(R.id.text_referral_history);
				TextView textReferralShareTitle = view.findViewById(R.id.text_referral_share_title);
				
				//Labels
				String sReferralCodeTitle = AppManager.getInstance().appContent.optJSONObject("styles").optString("referralCodeTitle");
				// A non-empty referralCodeTitle from the styles object overrides the localized
				// default title.
				textReferralCodeTitle.setText(sReferralCodeTitle.isEmpty() ? AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_TITLE") : sReferralCodeTitle); //Custom Screen Title
				textReferralHistoryLabel.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY"));
				textReferralShareTitle.setText(AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE"));
				
				// Runs last, after referralCode and sAppName are assigned, because refreshView
				// depends on both.
				refreshView();
			}
			else {
				//User is NOT Logged In!
				
				//The User is Logged Out - send them to the Account Overview screen to Sign In/Sign Up
				
				// Save the Pre Login Data!
				HashMap<String, String> mapUserLoginData = new HashMap<String, String>();
				// The requested fragment id, title and back-button flag are stored with the
				// sign-in texts. The flag is stored as "Y" or "N" because the map holds only
				// strings.
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_FRAGMENT_ID", SPLASH_FRAGMENT_ID);
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", SPLASH_MENU_ITEM_TITLE);
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (bIncludeBackButton ? "Y" : "N"));
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_YOUR_BONUS_AWAITS"));
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE"));
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_MEMBER_SIGN_UP"));
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE"));
				mapUserLoginData.put("com.telrelix.SplashAutoWash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", AppManager.getLocalizedString("com.telrelix.SplashAutoWash.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB"));
				
				//Go to the Account Overview Screen
				((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", bIncludeBackButton, mapUserLoginData);
			}
		}
		catch (JSONException exception) {
			// Any missing required JSON key ends setup here; views configured before the failure
			// keep their state.
			Log.e("ERROR", "Exception [" +  exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
		}
	}
	
	/**
	 * Inner receiver holding a reference to the fragment, so a matching broadcast can re-run
	 * refreshView on it.
	 */
	public class ReferralCodeFragmentReceiver extends BroadcastReceiver {
		
		private ReferralCodeFragment fragment = null;
		
		public ReferralCodeFragmentReceiver(ReferralCodeFragment fragment) {
			this.fragment = fragment;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
			
			// Repeats the filter's action check before reading the source extra.
			if (intent.getAction().equals("com.telrelix.SplashAutoWash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
				String sSource = intent.getExtras().getString("com.telrelix.SplashAutoWash.SOURCE");
				// Only the tag sent by refreshView triggers a reload; app-content broadcasts for
				// other sources are ignored.
				if (sSource.equals("com.telrelix.SplashAutoWash.SOURCE_REFERRAL_CODE_REFRESH")) {
					//Reload the Referral Code!
					fragment.refreshView();
				}
			}
		}
	}
	
	@Override
	public void onDetach() {
		Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
		
		// Clearing context after detach means any later use of it in this fragment sees null.
		super.onDetach();
		
		//Null out the values we received!
		context = null;
	}
	
	@Override
	public void onRequestPermissionsResult(int nRequestCode, String[] sePermissions, int[] nGrantResults) {
		super.onRequestPermissionsResult(nRequestCode, sePermissions, nGrantResults);
		
		Log.i("INFO", "Got Request Permission Result");
		
		// Request code 40000 is handled as the SMS permission. Only a granted first result opens
		// the composer; a denial just logs.
		if (nRequestCode == 40000) {
			// If request is cancelled, the result arrays are empty.
			if ((nGrantResults.length > 0) && (nGrantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Log.i("INFO", "Permission for SEND SMS Granted");

				sendSmsButtonPressed();
			}
			else {
				Log.i("INFO", "Permission for SEND SMS Denied");
			}
		}
	}
	
	/**
	 * Writes the current code to the screen and rebuilds every invite text from appContent and the
	 * saved first name.
	 */
	private void refreshView() {
		Log.i("INFO", "Refresh View");
		
		String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
		// Even the "....." placeholder is shown, so the user sees that a code is pending.
		referralCode.setText(sReferralCode);
		
		// With the placeholder, this requests fresh content tagged with the source the receiver
		// listens for. Each refresh that still finds "....." asks again, until a real code
		// arrives.
		if (sReferralCode.equals(".....")) {
			((BaseActivity) getActivity()).getAppContent("com.telrelix.SplashAutoWash.SOURCE_REFERRAL_CODE_REFRESH");
		}
		
		String sReferralBonusUsd = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
		String sReferralAppStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
		String sReferralAndroidStoreUrl = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");
		
		String sMemberFirstName = AppManager.getInstance().getSharedPreferences("com.telrelix.SplashAutoWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.telrelix.SplashAutoWash.KEY_USER_FIRST_NAME", "");
		String sLanguageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
		
		// Used only by the English texts; the Italian texts below always show the euro sign.
		String sCurrencySymbol = AppManager.getInstance().getCurrencySymbol();
		
		// Worked example: first name "Sam", symbol "$", bonus "5", app "Splash" gives "Sam just
		// gave you a FREE $5 credit on Splash!". With no saved name it starts "Just gave you". The
		// HTML tags are rendered by Html.fromHtml in the email listener.
		emailInviteMessage = (sMemberFirstName.isEmpty() ? "Just" : sMemberFirstName + " just") + " gave you a FREE " + sCurrencySymbol + sReferralBonusUsd + " credit on " + sAppName + "!" +
							 " To claim your free gift, just download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong> on the payment screen inside the app." +
							 "<br /><br />" +
							 "iOS Download: " + sReferralAppStoreUrl + "<br />" +
							 "Android Download: " + sReferralAndroidStoreUrl;
		
		smsInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUsd + " credit on " + sAppName + "!" +
				           " Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award." +
							 " The iOS download link is: " + sReferralAppStoreUrl + " and the Android download link is: " + sReferralAndroidStoreUrl;
		
		facebookInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUsd + " credit on " + sAppName + "!" +
								" Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award." +
								" The iOS download link is: " + sReferralAppStoreUrl + " and the Android download link is: " + sReferralAndroidStoreUrl;
		
		// The Twitter and WhatsApp texts use the shorter wording with the store links inline.
		twitterInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUsd + " credit on " + sAppName + "!" +
									" Just enter '" + sReferralCode + "' as your referral code in iOS " + sReferralAppStoreUrl + " or Android " + sReferralAndroidStoreUrl;
		
		whatsAppInviteMessage = "Here is a FREE " + sCurrencySymbol + sReferralBonusUsd + " credit on " + sAppName + "!" +
								" Just enter '" + sReferralCode + "' as your referral code in iOS " + sReferralAppStoreUrl + " or Android " + sReferralAndroidStoreUrl;
		
		// For Italian, only the email and WhatsApp texts are replaced; the SMS, Facebook and
		// Twitter texts stay in English.
		if ("it".equals(sLanguageCode)) {
			emailInviteMessage = (sMemberFirstName.isEmpty() ? "Ti ha appena" : sMemberFirstName + " ti ha appena") + " donato €" + sReferralBonusUsd + " di credito GRATUITO da usare con l'APP " + sAppName + "!" +
								 " Per riscattare il credito gratuito, scarica l'APP (tramite i link sottostanti) e assicurati di inserire il codice passaparola <strong>'" + sReferralCode + "'</strong> in fase di pagamento" +
								 " all'interno dell'APP." +
								 "<br /><br />" +
								 "iOS APP: " + sReferralAppStoreUrl + "<br />" +
								 "Android APP: " + sReferralAndroidStoreUrl;

			whatsAppInviteMessage = "Hai appena ricevuto €" + sReferralBonusUsd + " di credito GRATUITO da usare con l'APP " + sAppName + "!" +
							 " Per riscattare il credito gratuito, scarica l'APP e assicurati di inserire il codice passaparola '" + sReferralCode + "' in fase di pagamento" +
							 " all'interno dell'APP iOS " + sReferralAppStoreUrl + " o Android " + sReferralAndroidStoreUrl;
		}
	}
	
	/**
	 * Opens an SMS composer with smsInviteMessage prefilled and no recipient.
	 */
	private void sendSmsButtonPressed() {
		Log.i("INFO", "Send SMS Button Pressed");
		
		//Open the SMS app with the invite message and no recipient
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
		// A bare "smsto:" URI leaves the recipient empty, and "sms_body" carries the prefilled
		// text.
		smsIntent.setData(Uri.parse("smsto:"));
		smsIntent.putExtra("sms_body", smsInviteMessage);

		// resolveActivity returning null means no app can handle the intent, so nothing is started
		// and no exception is raised.
		if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(smsIntent);
		}
	}
}
