/*
 * Builds, caches and shows full-screen promotion overlays on an Activity, one adspace at a time,
 * through a single shared instance. Callers store Promotion data with setViewProperty and then
 * call setVisibility. That call checks the visibility limits and the expiry, then queues a
 * PendingShowOperation. setVisible builds the view with makeView, or reuses the cached one, and
 * animates it in or out. When a view finishes hiding, hideViewAndShowNext removes it and shows the
 * next queued operation, so the entry at the head of mArrVisible is the one being shown. A
 * main-thread Handler hides views whose lifetime has run out, and a CampaignListener is told about
 * loads, failures, clicks and visibility changes.
 */
package com.pridalio.android.analytics.promotion.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridalio.android.analytics.GameAnalytics;
import com.pridalio.android.analytics.common.Analytics;
import com.pridalio.android.analytics.common.config.Settings;
import com.pridalio.android.analytics.common.utils.InformationUtil;
import com.pridalio.android.analytics.common.utils.StringUtil;
import com.pridalio.android.analytics.common.utils.Tracer;
import com.pridalio.android.analytics.common.utils.WebUtil;
import com.pridalio.android.analytics.exception.CampaignException;
import com.pridalio.android.analytics.promotion.PromotionManager;
import com.pridalio.android.analytics.promotion.model.Promotion;
import com.pridalio.android.analytics.promotion.model.PromotionViewProperty;
import com.pridalio.android.analytics.promotion.model.enums.PromotionViewAnimationType;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * PromotionUICache is internal cache system
 * PromotionUICache builds UI and keep them as cache
 */
public class PromotionUICache {
	/**
	 * Log tag passed to Tracer and Log for every message from this class.
	 */
	final static String TAG = "PromotionUICache" ;
	
	/**
	 * Created eagerly when the class loads, and returned by getInstance; the constructor is
	 * private.
	 */
	static PromotionUICache sInstance = new PromotionUICache();
	
	/**
	 * Stored as the view tag once a container is shown; setVisibility reads it to decide whether a
	 * new request must wait behind the current view.
	 */
	static private final int VIEW_IS_SHOWING = 0 ;
	/**
	 * Set by hideViewAndShowNext just before the container is detached; executePendingOperation
	 * uses it to tell that a cached view is not on screen.
	 */
	static private final int VIEW_IS_HIDING = 1 ;
	
	/**
	 * Receives every callback from this class; null means events are simply not reported.
	 */
	GameAnalytics.CampaignListener mOnCampaignListener ;
	public void setOnCampaignListener(GameAnalytics.CampaignListener listener) {
		// Whatever branch runs, the field ends up holding the given listener, including null.
		if(mOnCampaignListener != listener) {
			mOnCampaignListener = null ;
		}
		mOnCampaignListener = listener ;
	}
	
	public static PromotionUICache getInstance() {
		return sInstance;
	}
	
	/**
	 * Maps an adspace name to its built RelativeLayout container, so a later show can reattach it
	 * without decoding the images again; redrawPromotion clears it.
	 */
	HashMap<String, ViewGroup> mViewCacheMap ;
	/**
	 * Maps an adspace name to its Promotion data; setVisibility treats a non-empty map without the
	 * adspace as a data mismatch.
	 */
	HashMap<String, Promotion> mViewPropertyCacheMap ;
	
	// visible tracker
	List<PendingShowOperation> mArrVisible ;
	
	/**
	 * Bound to the main looper so the auto-hide runnable touches views on the UI thread; only one
	 * auto-hide is kept, because each show or hide removes all of its callbacks first.
	 */
	Handler mAutoHideHandler ;
	
	private PromotionUICache() {
		mViewCacheMap = new HashMap<String, ViewGroup>() ;
		mViewPropertyCacheMap = new HashMap<String, Promotion>() ;
		mArrVisible = new LinkedList<PendingShowOperation>() ;
		
		mAutoHideHandler = new Handler(Looper.getMainLooper()) ;
	}
	
	public void addView(String adspaceName, ViewGroup view) {
		// Every queue and cache accessor locks on this instance; the lock is reentrant, so
		// setVisibility can call these while already holding it.
		synchronized (this) {
			mViewCacheMap.put(adspaceName, view);
		}
	}
	
	public ViewGroup getView(String adspaceName) {
		synchronized (this) {
			return mViewCacheMap.get(adspaceName) ;
		}
	}
	
	public void deleteView(String adspaceName) {
		synchronized (this) {
			mViewCacheMap.remove(adspaceName) ;
		}
	}
	
	public boolean isExistView(String adspaceName) {
		synchronized (this) {
			// Reuses getView under the same reentrant lock; a cached null value would also count
			// as absent.
			return getView(adspaceName) != null ;
		}
	}
	
	public void clearViewCache() {
		synchronized (this) {
			mViewCacheMap.clear();
		}
	}
	
	/**
	 * Key for the per-user visibility record in PromotionUIBuilder, formatted as
	 * promoId_dataType_userId; for example promo id 42, data type "promo" and user "u1" give
	 * "42_promo_u1".
	 */
	private String getPromotionVisibleKey(Promotion campaign) {
		String userId = InformationUtil.getCampaignUserId() ;
		return String.format("%d_%s_%s", campaign.getPromoId(),
				campaign.getDataType(), userId) ;
	}
	
	/**
	 * Same key, but with a caller-chosen data type; setVisible uses it with "promo" so that
	 * showing a reward also blocks the promotion key for the same id.
	 */
	private String getPromotionVisibleKey(Promotion campaign, String datatype) {
		String userId = InformationUtil.getCampaignUserId() ;
		return String.format("%d_%s_%s", campaign.getPromoId(),
				datatype, userId) ;
	}
	
	@SuppressLint("SimpleDateFormat")
	public int setVisibility(String adspaceName, boolean bVisible, int animation, Activity parent, int lifeTime, boolean checkPending) {
		int errorCode = 0 ;
		PromotionUIBuilder promobuilder = PromotionUIBuilder.getInstance();
		
		synchronized (this) {
			// Only applies once some promotion data is loaded; with an empty map the request goes
			// on and setVisible handles the missing campaign.
			if(getViewPropertyCount() > 0) {
				Promotion customProps = getViewProperty(adspaceName);
				if(customProps == null) {
					Tracer.debug(TAG, "[Warning] campaign data miss match.. " + adspaceName);
					errorCode = 28677;
					return errorCode;
				}
			}
			
			Promotion campaign = mViewPropertyCacheMap.get(adspaceName) ;
			if(bVisible && campaign != null) {
				// A key that PromotionUIBuilder reports as not visible (shown once, opted out by
				// the user, or still inside a 24-hour block) stops the show before anything is
				// queued.
				boolean bLimited = !promobuilder.isPromotionVisible(getPromotionVisibleKey(campaign)) ;
				if(bLimited) {
					if(campaign.isPromotion()) {
						if(campaign.getIsRepeatImpression().equalsIgnoreCase("n")) {
							Tracer.debug(TAG, adspaceName + " promoid " + campaign.getPromoId() + " is non repeatable promotion..");
						}
						else {
							Tracer.debug(TAG, adspaceName + " promoid " + campaign.getPromoId() + " is repeatable but set to invisible by user..");
						}
					}
					else {
						Tracer.debug(TAG, adspaceName + " reward " + campaign.getPromoId() + " already showed..");
					}
					
					errorCode = 28676 ;
					List<String> arrBlocked = promobuilder.getBlockedPromotionList() ;
					for(String blocked : arrBlocked) {
						Tracer.debug(TAG, "blocked promtion => " + blocked) ;
					}
					return errorCode ;
				}
				
				
				// Only campaigns with user type 10 and an expire string are checked. The string is
				// read as UTC "yyyy-MM-dd HH:mm:ss"; a string that fails to parse leaves time
				// null, so the campaign is treated as not expired.
				if(campaign != null && campaign.getExpire() != null && campaign.getUserType() == 10) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date now = Calendar.getInstance().getTime() ;
					Date time = null ;
					try {
						time = dateFormat.parse(campaign.getExpire());
					} catch (ParseException e) {
						e.printStackTrace() ;
					}
					
					if( time != null && time.compareTo(now) < 0) {
						errorCode = 28672 ;
						return errorCode;
					}
					
				}
			}
			
			// visibility check..
			if(bVisible) {
				// Read before the new request is added, so it shows what currently holds the
				// screen, if anything.
				PendingShowOperation topPending = getTopPendingShowOperation() ;
				
				ViewGroup topView = null ;
				if(topPending != null) {
					topView = mViewCacheMap.get(topPending.getAdspaceName()) ;
				}
				
				// A fresh request is refused when the same adspace is already the last entry in
				// the queue; otherwise it is appended to the end of the queue.
				if(!checkPending) {
					if(mArrVisible.size() > 0) {
						int lastIndex = mArrVisible.size() - 1 ;
						PendingShowOperation lastShowView = mArrVisible.get(lastIndex) ;
						if(lastShowView != null && lastShowView.getAdspaceName().equals(adspaceName)) {
							errorCode = 28673 ;
							return errorCode ;
						}
					}
					
					PendingShowOperation currentShowOperation = new PendingShowOperation(parent, animation, adspaceName, lifeTime) ;
					addPendingShowOperation(currentShowOperation);
				}
				
				// hide top view and waiting replace operation
				int count = (checkPending) ? 1 : 2 ;
				
				// The new entry is already in the list, so a size of at least 2 means another
				// operation is ahead of it. If that head view is tagged showing, the request stays
				// queued and returns 28674; it is shown later by hideViewAndShowNext.
				if(topView != null && ((Integer)topView.getTag() == VIEW_IS_SHOWING) && !checkPending && mArrVisible.size() >= count)  {
					errorCode = 28674 ;
					return errorCode ;
				}
				
				setVisible(adspaceName, true, animation, parent, lifeTime) ;
			}
			else {	
				// The offset tells where the entry was: -1 means it was never queued, 0 means it
				// was the head and is on screen, and a larger offset means it was only waiting, so
				// dropping it from the queue is enough.
				int offset = removePendingShowOperation(adspaceName) ;
				
				// not contains error
				if(offset == -1) {
					return 28673 ;
				}
				
				if(offset == 0) {
					// start animation
					setVisible(adspaceName, false, animation, parent, lifeTime);
				}
			}
		}
		
		return errorCode ;
	}
	
	/**
	 * Does the actual attach and animation for one adspace without the queue checks; callers hold
	 * the lock, except redrawPromotion. A null view (makeView failed on images, or nothing cached
	 * on hide) returns 0 and changes nothing.
	 */
	private int setVisible(final String adspaceName, boolean bVisible, final int animation, final Activity parent, int lifeTime) {
		int errorCode = 0 ;
		Promotion campaign = getViewProperty(adspaceName) ;
		
		PromotionUIBuilder promobuilder = PromotionUIBuilder.getInstance();
		PromotionManager manager = PromotionManager.getInstance() ;
		
		ViewGroup view = null ;
		if(bVisible) {
			if(campaign == null) {
				// With no campaign data, an unstable network keeps the queued entry so it can be
				// retried; a stable network drops it, because the data will not arrive.
				if(manager.isNetworkStable() == false) {
					Tracer.debug(TAG, ">>>>> promotion is empty caused by network unstable ..");
					errorCode = 28674 ;
					return errorCode ;
				}
				else {
					Tracer.debug(TAG, ">>>>> promotion is empty, but network is stable ... delete top pending...");
					removePendingShowOperation(adspaceName) ;
					errorCode = 28677 ;
					return errorCode  ;
				}
			}
			
			view = makeView(parent, campaign, adspaceName, animation) ;
		}
		else {
			view = getView(adspaceName) ;
		}
		
		if(view != null) {
			// Cancels any pending auto-hide, whether this call shows or hides, so an old timer
			// cannot hide the view that is about to appear.
			mAutoHideHandler.removeCallbacksAndMessages(null);
						
			final  ViewManager existParent = (ViewManager)(view.getParent()) ;
			// A container that is not attached to any window has nothing to animate, so the call
			// returns before any tag, callback or visibility record changes.
			if(existParent == null) {
				return errorCode ;
			}
			
			final ViewGroup existView = view ;
			// Stops a running in or out animation, so its end listener cannot fire a second
			// removal alongside this one.
			existView.clearAnimation();
			switch(PromotionViewAnimationType.valueOf(animation)) {
			case ANIMATION_NONE: 
				if(bVisible){
					view.setTag(VIEW_IS_SHOWING) ;
				}
				else {
					// Without an animation, removal and the show of the next queued view happen at
					// once.
					hideViewAndShowNext(existParent, existView) ;
				}
				break;
			case ANIMATION_FADE:
				if(bVisible){
					existView.setTag(VIEW_IS_SHOWING) ;
					AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
					fadeIn.setInterpolator(new DecelerateInterpolator());
					fadeIn.setDuration(FADE_ANIMATION_DURATION);
					existView.startAnimation(fadeIn);
				}
				else {
					AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); 
					fadeOut.setInterpolator(new AccelerateInterpolator());
					fadeOut.setDuration(FADE_ANIMATION_DURATION); 
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Removal waits until the fade-out has ended, so the view stays
							// attached while it fades.
							hideViewAndShowNext(existParent, existView) ;
						}
					});
					existView.startAnimation(fadeOut);
				}
				break;
			case ANIMATION_SLIDE:
				if(bVisible){
					existView.setTag(VIEW_IS_SHOWING) ;
					// Absolute pixel offsets: the view starts 1001 px below its place and slides
					// up to a 1 px offset in 250 ms.
					TranslateAnimation slideIn = new TranslateAnimation(1.0f, 1.0f, 1001.0f, 1.0f);
					slideIn.setDuration(ANIMATION_DURATION);
					existView.startAnimation(slideIn);
				}
				else {
					// Moves the view 800 px down over 250 ms, and only then removes it.
					TranslateAnimation slideOut = new TranslateAnimation(1.0f, 1.0f, 1.0f, 800.0f);
					slideOut.setDuration(ANIMATION_DURATION);
					slideOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							hideViewAndShowNext(existParent, existView) ;
						}
					});
					existView.startAnimation(slideOut);
				}
				break;
			}
			
			
			// update promotion visibility
			if(bVisible) {
				// Show-time bookkeeping: a promotion reports the impression to the server and
				// analytics, and a non-repeating one is blocked forever. A reward blocks both its
				// own key and the "promo" key for the same id, so it is not shown again in either
				// form.
				if(campaign.isPromotion()) {
					// notify campaign to server
					manager.notifyCampaignShowToServer(campaign);
					Analytics.traceCampaignExposure(String.valueOf(campaign.getCampaignId()));
					if(campaign.getIsRepeatImpression().equalsIgnoreCase("n")) {
						promobuilder.setPromotionVisibility(getPromotionVisibleKey(campaign), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER) ;
					}
				}
				else {
					promobuilder.setPromotionVisibility(getPromotionVisibleKey(campaign),
							PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER) ;
					promobuilder.setPromotionVisibility(getPromotionVisibleKey(campaign, "promo"), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER) ;
				}
			}
			
			if(mOnCampaignListener != null) {
				mOnCampaignListener.onCampaignVisibilityChanged(adspaceName, bVisible);
			}
			
			// A positive lifeTime, in milliseconds, schedules a hide. It goes through
			// setVisibility with checkPending true and a null parent, so it dequeues the entry and
			// shows the next one like a close button would.
			if(bVisible == true && lifeTime > 0) {
				mAutoHideHandler.removeCallbacksAndMessages(null);
				
				mAutoHideHandler.postDelayed(new Runnable() {
					public void run() {
						setVisibility(adspaceName, false, animation, null, 0, true);
					}
				}, lifeTime);
			}
		}
		return errorCode ;
	}
	
	/**
	 * Tags the view hiding, detaches it, then replays the new head of the queue, if any, through
	 * setVisibility with checkPending true. The hidden entry must already be dequeued before this
	 * runs, otherwise the same adspace would be shown again.
	 */
	private void hideViewAndShowNext(ViewManager existParent, ViewGroup existView) {
		existView.setTag(VIEW_IS_HIDING) ;
		existParent.removeView(existView);
		
		// pick up next visible view
		if(mArrVisible.size() > 0) {
			final PendingShowOperation nextPendingShowOperation = getTopPendingShowOperation() ;
			setVisibility(nextPendingShowOperation.getAdspaceName(), true, nextPendingShowOperation.getAnimation(), nextPendingShowOperation.getParent(), 
				nextPendingShowOperation.getLifeTime(), true) ;
		}
	}
	
	/**
	 * True while the adspace has any queued entry, whether it is on screen or still waiting behind
	 * another view.
	 */
	public boolean getVisibility(String adspaceName) {
		boolean bVisible = false ;
		synchronized (this) {
			PendingShowOperation pendingShowOperation = getPendingShowOperation(adspaceName) ;
			if(pendingShowOperation != null) {
				bVisible = true ;
			}
		}
		return bVisible ;
	}
	
	/**
	 * Unlike the view cache, the property map is read and written here without the lock.
	 */
	public int getViewPropertyCount() {
		return mViewPropertyCacheMap.size() ;
	}
	
	public void setViewProperty(String adspaceName, Promotion promotion) {
		mViewPropertyCacheMap.put(adspaceName, promotion) ;
	}
	
	public Promotion getViewProperty(String adspaceName) {	
		return mViewPropertyCacheMap.get(adspaceName) ;
	}
	
	public HashMap<String, Promotion> getViewProperties() {
		// Returns the live map itself, so changes made by the caller affect the checks in
		// setVisibility.
		return mViewPropertyCacheMap ;
	}
	
	/**
	 * Called when the data for an adspace becomes ready; it acts only if that adspace is at the
	 * head of the queue.
	 */
	public void executePendingOperation(final String adspaceName) {
		synchronized (this) {	
			if(getVisibility(adspaceName)) {
				PendingShowOperation pendingShowOperation = getTopPendingShowOperation() ;
				if(pendingShowOperation != null && pendingShowOperation.getAdspaceName().equals(adspaceName)) {
					ViewGroup view = mViewCacheMap.get(adspaceName) ;
					// With no cached container yet, the head is replayed with checkPending true,
					// so it is shown without being queued a second time.
					if(view == null) {
						Tracer.debug(TAG, "execute top pendingShowOperation " + pendingShowOperation.getAdspaceName()) ;
						pendingShowOperation = getPendingShowOperation(adspaceName) ;
						setVisibility(adspaceName, true,
								pendingShowOperation.getAnimation(), pendingShowOperation.getParent(), pendingShowOperation.getLifeTime(), true) ;
					}
					else {
						// 대기 중인 view 이면
						if((Integer)view.getTag() == VIEW_IS_HIDING) {
							// A cached container tagged hiding is not on screen, so the show is
							// retried with checkPending false and setVisibility runs its full
							// queueing checks.
							pendingShowOperation = getPendingShowOperation(adspaceName) ;
							setVisibility(adspaceName, true,
									pendingShowOperation.getAnimation(), pendingShowOperation.getParent(), pendingShowOperation.getLifeTime(), false) ;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only a failure for the head entry is handled: the entry is dequeued and the listener gets a
	 * CampaignException with the given code and message. Failures for entries further back are
	 * ignored.
	 */
	public void notifyPendingOperationFail(final String adspaceName, final int errorCode, final String exceptionMessage) {
		synchronized (this) {	
			PendingShowOperation pendingShowOperation = getTopPendingShowOperation() ;
			if(pendingShowOperation != null && pendingShowOperation.getAdspaceName().equals(adspaceName)) {
				removePendingShowOperation(adspaceName) ;
				if(mOnCampaignListener != null) {
					mOnCampaignListener.onCampaignLoadFail(adspaceName, new CampaignException(errorCode, exceptionMessage));
				}
			}
		}
	}
	
	/**
	 * rot 0 prefers the portrait URL and rot 1 the landscape URL, and each falls back to the other
	 * when its own is empty. Any other rot value, or two empty URLs, returns null.
	 */
	private String getBackgroundImageUrl(Promotion promotion, int rot) {
		String portraitImageUrl = promotion.getPortraitImgUrl() ;
		String landscapeImageUrl = promotion.getLandscapeImgUrl();
		String bgImgUrl = null ;
		
		if((portraitImageUrl == null || portraitImageUrl.length() == 0)
				&& (landscapeImageUrl == null || landscapeImageUrl.length() == 0)) {
			Log.e(TAG, "[ERROR] Promotion 's both background image url is null ...") ;
			return bgImgUrl ;
		}
		else {
			switch (rot) {
			case 0:
				bgImgUrl = (promotion.getPortraitImgUrl() != null && promotion.getPortraitImgUrl().length() > 0) ?
						promotion.getPortraitImgUrl() : promotion.getLandscapeImgUrl() ;
				break;
			case 1:
				bgImgUrl = (promotion.getLandscapeImgUrl() != null && promotion.getLandscapeImgUrl().length() > 0) ?
						promotion.getLandscapeImgUrl() : promotion.getPortraitImgUrl() ;
				break;
			}
		}
		return bgImgUrl ;
	}
	
	
	/**
	 * Returns the cached container for the adspace, or builds a new one, then attaches it to
	 * parent's content. It returns null when a needed image is missing or cannot be decoded. A
	 * null parent throws Error.
	 */
	private ViewGroup makeView(final Activity parent, final Promotion promotion, final String adspaceName, final int animation) {
		if(parent == null) {
			throw new Error("cannot find activity!") ;
		}
		
		boolean isPopup = promotion.getImpressionType().equalsIgnoreCase("popup");
		
		ImageView view = new ImageView(parent) ;
		PromotionViewProperty viewProperty = promotion.getPromotionViewProperty() ;
		
		final RelativeLayout container ;
		RelativeLayout.LayoutParams containerLayoutParams ;
		
		// A cached container keeps the layout it was built with; only fresh layout params are
		// made, for reattaching it.
		if(isExistView(adspaceName)) {
			container = (RelativeLayout) getView(adspaceName) ;
			containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		}
		else {
			final PromotionUIBuilder promobuilder = PromotionUIBuilder.getInstance();
			Bitmap closeBitmap = null ;
		
			if(isPopup) {
				// A popup cannot be built without its close image, so it fails before the
				// background is fetched.
				byte[] closeImage = promobuilder.getResource(promotion.getCloseImgUrl());
							
				if(closeImage == null) {
					Tracer.debug(TAG, "close image is null...");
					return null ;
				}
			
				closeBitmap = BitmapFactory.decodeByteArray(closeImage, 0, closeImage.length);
			}
			
			int rot = Settings.getInstance().getDeviceOrientation(parent) ;
			String backgroundImageUrl = getBackgroundImageUrl(promotion, rot) ;
			byte[] backgroundImage = promobuilder.getResource(backgroundImageUrl);
			
			if(backgroundImage == null) {
				Tracer.debug(TAG, adspaceName + " background image is null...");
				return null ;
			}
			
			Bitmap backgroundBitmap = BitmapFactory.decodeByteArray(backgroundImage, 0, backgroundImage.length);
			if (backgroundBitmap == null) {
				Tracer.debug(TAG, adspaceName + " invalid backgroundImage" + backgroundImage.length);
				return null ;
			}
	
			Point size ;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				size = getSizeOfScreenHigherThanHoneyComb(parent);
			}
			else {
				size = getSizeOfScreenLowerThanHoneyComb(parent);
			}
			 
			int parentWidth = size.x ;
			int parentHeight = size.y;
			// Height over width of the bitmap; the view width is taken from the screen and the
			// height follows this ratio.
			float widthHeightRatio = (float)backgroundBitmap.getHeight() / backgroundBitmap.getWidth() ;
			
			float widthRate = 0 ;
			if(rot == 0) {
				widthRate = viewProperty.getPortImgHorizontalRatio();
			}
			else if(rot == 1) {
				widthRate = viewProperty.getLandImgHorizontalRatio();
			}
			
			// Example: a 1080x1920 portrait screen, horizontal ratio 0.9 and a 600x400 bitmap give
			// a width of 972 and a height of 648. On a 1920x1080 screen, a ratio of 0.9 and a
			// 400x600 bitmap would give a height of 2592, so it is clamped to 1080 and the width
			// becomes 720.
			int viewWidth = (int)(parentWidth * widthRate);
			int viewHeight = (int)(viewWidth * widthHeightRatio) ;
			
			// Keeps the aspect ratio when the image would be taller than the screen, by fitting
			// the height and shrinking the width to match.
			if(viewHeight > parentHeight) {
				viewHeight = parentHeight ;
				viewWidth = (int)(viewHeight / widthHeightRatio);
			}
		
			float ratioMargin = viewProperty.getMargin() ;
			// The margin is a fraction of the screen height; for example 0.05 on a 1920 px screen
			// gives 96 px from the top or the bottom edge.
			float marginPixel = ratioMargin * parentHeight ;
			
			container = new RelativeLayout(parent);
			containerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// container layout param end 
			
			// background image laoyout param 
			RelativeLayout.LayoutParams backgroundImageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			backgroundImageLayoutParams.width = viewWidth ;
			backgroundImageLayoutParams.height = viewHeight ;
			
			// Banners sit horizontally centred at the top or the bottom; any margin type other
			// than "bottom" puts them at the top. Popups are centred.
			if(!isPopup) {
				// check our margin type...
				if(viewProperty.getMarginType().equalsIgnoreCase("bottom")) {
					backgroundImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					backgroundImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					backgroundImageLayoutParams.bottomMargin = (int)marginPixel ;
				} else {
					backgroundImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					backgroundImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					backgroundImageLayoutParams.topMargin = (int)marginPixel ;
				}
			}
			else {
				backgroundImageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			}
				
			view.setLayoutParams(backgroundImageLayoutParams);
			view.setImageBitmap(backgroundBitmap);
			
			view.setScaleType(ImageView.ScaleType.FIT_XY) ;
			
			// backgrond image id = 1 ;
			view.setId(1) ;	
			container.addView(view);
		
			if(isPopup) {
				// make close button
				int contentSize = (parentWidth >= parentHeight) ? parentHeight : parentWidth ;
				ImageButton closeButton = makeCloseButton(parent, contentSize, closeBitmap, adspaceName, animation);
				container.addView(closeButton);
				
				if(promotion.isPromotion()) {
					if(promotion.getIsRepeatImpression().equalsIgnoreCase("y")) {
						// The repeat option text must parse as an integer, or Integer.parseInt
						// throws NumberFormatException while the view is being built. The value 1
						// later selects a 24-hour block instead of a permanent one.
						int repeatOptionText = Integer.parseInt(promotion.getRepeatOptionText()) ;
						String repeatOptionSentence = promotion.getRepeatOptionSentence();
						String repeatOptionColor = promotion.getRepeatOptionColor() ;
						
						// make radio button
						ImageView radioButton = makeRadioButton(parent, contentSize, adspaceName, repeatOptionText, promotion);
						container.addView(radioButton) ;
					
						TextView tv = makeForegroundRadioText(parent, contentSize, repeatOptionSentence, repeatOptionColor) ;
						container.addView(tv);
					}
					
					// Only promotions with a landing URL get a click handler; rewards and
					// promotions without a URL get a null listener, so a tap does nothing.
					if(StringUtil.isEmpty(promotion.getLandingUrl()) == false) {
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								clickPromotion(promotion, v);
							}
						});
					}
					else {
						view.setOnClickListener(null);
					}
				}
				else { 
					view.setOnClickListener(null);
				}
			}
			else {
				if(promotion.isPromotion() && StringUtil.isEmpty(promotion.getLandingUrl()) == false) {
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							clickPromotion(promotion, v);
						}
					});
				}	
				else {
					view.setOnClickListener(null);
				}
			}
			
			container.setTag("container") ;
			
			// The listener hears onCampaignLoadSuccess only when a container is newly built, not
			// when a cached one is reused.
			addView(adspaceName, container);
			if(mOnCampaignListener != null)  {
				mOnCampaignListener.onCampaignLoadSuccess(adspaceName);
			}
		}
		
		// A view can have only one parent, so a container still attached from an earlier show is
		// detached before addContentView, which would otherwise throw.
		if(container.getParent() != null) {
			((ViewGroup)container.getParent()).removeView(container);
		}
		
		container.invalidate() ;
		parent.addContentView(container, containerLayoutParams);
		
		return container ;
	}
	
	/**
	 * Records the click in analytics, then either hands a deep link to the listener or opens the
	 * URL with the Activity taken from the clicked view's context.
	 */
	private void clickPromotion(Promotion promotion,View v) {
		if(promotion != null) { 
			Analytics.traceCampaignClick(String.valueOf(promotion.getCampaignId()));
			
			String landingUrl = promotion.getLandingUrl();
			if(promotion.getLandingType() == Promotion.LandingType.DeepLink) {
				if(mOnCampaignListener != null && landingUrl != null) {
					mOnCampaignListener.onCampaignClick(landingUrl);
				}
			}
			else {
				// landing type is url
				if(landingUrl != null) {
					Activity activity = (Activity)v.getContext(); 
					WebUtil.openUrl(activity, landingUrl) ;
				}
			}
		}
	}
	
	/**
	 * The button is 2 x 9% of contentSize, with the bitmap at half that size; for a content size
	 * of 1080 the bitmap is 97 px, the button 194 px and the margin 48 px. The negative margins
	 * pull it past the top-right corner of view id 1. A click hides the adspace through the
	 * normal, non-replay path.
	 */
	private ImageButton makeCloseButton(final Activity parent, int contentSize, Bitmap closeBitmap, final String adspaceName, final int animation) {
		ImageButton bt = new ImageButton(parent);
		RelativeLayout.LayoutParams btLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	
		int buttonContentSizeInt = (int)(contentSize * 0.09f);
		int buttonSizeInt = 2 * buttonContentSizeInt ;

		btLayoutParams.width = buttonSizeInt;
		btLayoutParams.height = buttonSizeInt ;
		btLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 1);
		btLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 1);
		
		int marginSize = btLayoutParams.width / 4 ;
		btLayoutParams.setMargins(0, -marginSize, -marginSize, 0);
		
		// In ARGB this colour has zero alpha, so the button background is fully transparent and
		// only the bitmap shows.
		bt.setBackgroundColor(Color.parseColor("#00FF00FF"));
		bt.setImageBitmap(Bitmap.createScaledBitmap(closeBitmap, buttonContentSizeInt, buttonContentSizeInt, true));
		bt.setLayoutParams(btLayoutParams);
		
		bt.setId(2);
		bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setVisibility(adspaceName, false, animation, null, 0, false);
			}
		});
		
		return bt ;
	}
	
	/**
	 * Both durations are in milliseconds: the fade is used for ANIMATION_FADE in both directions,
	 * and the other for ANIMATION_SLIDE.
	 */
	private static final int FADE_ANIMATION_DURATION = 500;
	private static final int ANIMATION_DURATION = 250 ;
	
	private TextView makeForegroundRadioText(final Activity parent, int contentSize, String text, String color) {
			// Colours other than "white" or "black" fall back to red; a null colour string throws
			// NullPointerException.
			int colorCode = Color.RED ;
			if(color.equalsIgnoreCase("white")) {
				colorCode = Color.WHITE ;
			}
			else if(color.equalsIgnoreCase("black")) {
				colorCode = Color.BLACK ;
			}
			
			return makeRadioTextView(parent, contentSize, 4, 13, text, colorCode);

	}
	
	/**
	 * Puts the text to the right of view id 3 (the radio button) and aligns it to that view's
	 * baseline and bottom. The padding is computed the same way as in makeRadioButton, so the text
	 * lines up with the radio image inside its larger click area.
	 */
	private TextView makeRadioTextView(final Activity parent, int contentSize, int id, int fontSize, String text, int color) {
		TextView textView = new TextView(parent) ;
		
		RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		final float radiobuttonHeight = 0.05f ;
		final float radioButtonRate = 1.5f ;
		
		int radioButtonSize = (int)(radiobuttonHeight * contentSize);
		int clickRegionSize = (int)(radioButtonSize * radioButtonRate);
		int padding = ( clickRegionSize - radioButtonSize) / 2;
		
		textViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, 3);
		textViewLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, 3);
		textViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 3);
		
		textView.setPadding(0,  padding, padding, padding);
		textView.setLayoutParams(textViewLayoutParams);
		
		textView.setId(id);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize) ;
		textView.setTextColor(color);
		
		textView.setTypeface(null, Typeface.BOLD);
		return textView ;
	}
	
	/**
	 * Radio image at 5% of contentSize inside a click area 1.5 times larger; for a content size of
	 * 1080 that is 54 px, an area of 81 px and padding of 13 px. It sits at the bottom-left of
	 * view id 1.
	 */
	private ImageView makeRadioButton(final Activity parent, int contentSize, final String adspaceName, int repeatOptionText, final Promotion promotion) {
		final PromotionUIBuilder promobuilder = PromotionUIBuilder.getInstance();
		
		final ImageView radioButton = new ImageView(parent) ;
		RelativeLayout.LayoutParams radioLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);

		final float radiobuttonHeight = 0.05f ;
		final float radioButtonRate = 1.5f ;
		
		int radioButtonSize = (int)(radiobuttonHeight * contentSize);
		int clickRegionSize = (int)(radioButtonSize * radioButtonRate);
		int padding = ( clickRegionSize - radioButtonSize) / 2;
		
		radioLayoutParams.width = clickRegionSize;
		radioLayoutParams.height = clickRegionSize ;
		radioLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1);
		radioLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1);
		
		radioButton.setPadding(padding, padding, padding, padding);
		radioButton.setBackgroundColor(Color.parseColor("#00FF00FF"));
			
		// The starting image is chosen by querying visibility with the adspace name, while clicks
		// write to the promotion key.
		if(promobuilder.isPromotionVisible(adspaceName)) {
			radioButton.setImageBitmap(promobuilder.getUncheckedImageBitmap());
		}
		else {
			radioButton.setImageBitmap(promobuilder.getCheckedImageBitmap());
		}
		
		radioButton.setLayoutParams(radioLayoutParams);
		
		radioButton.setId(3);
		final int repeatType = repeatOptionText ;
		radioButton.setOnClickListener(new View.OnClickListener() {
			
			// Counts clicks from this button's creation; odd counts mean checked, which blocks the
			// promotion for 24 hours when repeatType is 1 and forever otherwise, and even counts
			// make it visible again.
			int clickCount = 0 ;
			
			@Override
			public void onClick(View v) {
				clickCount ++ ;
				
				if(clickCount % 2 == 0) {
					radioButton.setImageBitmap(promobuilder.getUncheckedImageBitmap());
					promobuilder.setPromotionVisibility(getPromotionVisibleKey(promotion), PromotionUIBuilder.PROMOTION_VISIBLE) ;
				}
				else {
					radioButton.setImageBitmap(promobuilder.getCheckedImageBitmap());
					if(repeatType == 1) {
						promobuilder.setPromotionVisibility(getPromotionVisibleKey(promotion), PromotionUIBuilder.PROMOTION_INVISIBLE_24HR) ;
					}
					else {
						promobuilder.setPromotionVisibility(getPromotionVisibleKey(promotion), PromotionUIBuilder.PROMOTION_INVISIBLE_FOREVER) ;
					}
				}
			}
		});
		
		return radioButton ;
	}

	/**
	 * The head of the queue is the view on screen, or the next one to be shown; null when the
	 * queue is empty.
	 */
	public PendingShowOperation getTopPendingShowOperation() {
		PendingShowOperation pendingShowOperation = null ;
		synchronized (this) {	
			if(mArrVisible.size() > 0) {
				pendingShowOperation = mArrVisible.get(0) ;
			}
		}
		return pendingShowOperation ;
	}
	
	/**
	 * Points every queued operation at the new Activity, so later replays attach views to it
	 * rather than to a gone one.
	 */
	private void updateAllParent(final Activity parent) {
		synchronized (this) {	
			for(PendingShowOperation pendingShowOperation : mArrVisible) {
					pendingShowOperation.setParent(parent) ;
			}
		}
	}
	
	public PendingShowOperation getPendingShowOperation(String adspaceName) {
		PendingShowOperation pendingShowOperation = null ;
		synchronized (this) {	
			for(PendingShowOperation operation : mArrVisible) {
				if(adspaceName.equals(operation.getAdspaceName())) {
					pendingShowOperation = operation ;
					break ;
				}
			}
		}
		
		return pendingShowOperation ;
	}
	
	/**
	 * Removes only the first match and returns its index, or -1 when none is found; setVisibility
	 * uses that index to decide whether a hide animation is needed.
	 */
	public int removePendingShowOperation(String adspaceName) {
		int offset = -1 ;
		
		synchronized (this) {	
			int size = mArrVisible.size() ;
			
			for(int i=0; i<size; i++) {
				PendingShowOperation pendingShowOperation = mArrVisible.get(i);
				if(adspaceName.equals(pendingShowOperation.getAdspaceName())) {
					mArrVisible.remove(i) ;
					offset = i ;
					break ;
				}
			}
		}

		return offset ;
	}
	
	/**
	 * Drops queued operations whose adspace no longer has promotion data, since they could never
	 * be shown.
	 */
	public void cleanUpPendingShowOperation() {
		synchronized (this) {
			Iterator<PendingShowOperation> i = mArrVisible.iterator() ;
			while(i.hasNext()) {
				PendingShowOperation op = i.next() ;
				if(!mViewPropertyCacheMap.containsKey(op.getAdspaceName())) {
					i.remove();
					Tracer.debug(TAG,  "[Warning] cleanup pending show operation ... " + op.getAdspaceName()) ;
				}
			}
		}
	}
	
	public void addPendingShowOperation(PendingShowOperation pendingShowOperation) {
		synchronized (this) {
			mArrVisible.add(pendingShowOperation);
		}
	}
	
	/**
	 * Display.getSize exists from API 13; older devices fall back to DisplayMetrics.
	 */
	@TargetApi (Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getSizeOfScreenHigherThanHoneyComb(final Activity parent)  {
		Point size = new Point();
		Display display = parent.getWindowManager() .getDefaultDisplay();
		display .getSize(size);
		return size ;
	}
	
	private static Point getSizeOfScreenLowerThanHoneyComb(final Activity parent) {
		Display display = parent.getWindowManager() .getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		return new Point(metric.widthPixels, metric.heightPixels) ;
	}
	
	/**
	 * One queued show request. The Activity is held through a WeakReference so the queue does not
	 * keep it alive, which means getParent can return null once the Activity has been collected.
	 */
	private static class PendingShowOperation {
		WeakReference<Activity> mParent ;
		int mAnimation ;
		String mAdspaceName ;
		int mLifeTime ;
		
		public PendingShowOperation(final Activity parent, final int animation, final String adspaceName, final int lifeTime) {
			mParent = new WeakReference<Activity>(parent);
			mAnimation = animation ;
			mAdspaceName = adspaceName ;
			mLifeTime = lifeTime ;
		}
		
		public Activity getParent() {
			return mParent.get();
		}
		
		public void setParent(final Activity parent) {
			mParent = new WeakReference<Activity>(parent);
		}

		public int getAnimation() {
			return mAnimation ;
		}
		
		public String getAdspaceName() {
			return mAdspaceName ;
		}
		
		public int getLifeTime() {
			return mLifeTime ;
		}
	}
	
	/**
	 * Clears the view cache, moves all queued entries to the given Activity and rebuilds the head
	 * entry straight through setVisible. This skips the queue, limit and expiry checks in
	 * setVisibility and does not take the lock for the rebuild.
	 */
	public void redrawPromotion(final Activity parent) {
		clearViewCache() ;
		updateAllParent(parent) ;
		PendingShowOperation pendingShowOperation = getTopPendingShowOperation();
		if(pendingShowOperation != null) {
			setVisible(pendingShowOperation.getAdspaceName(), true, pendingShowOperation.getAnimation(), parent, pendingShowOperation.getLifeTime());
		}
	}
}
