/*
 * Builds a full-screen overlay that pages through ad images from CkuManager's gift or open list,
 * with arrow buttons and a close button drawn over a CommonSlideLayout. initGIFTFrame must be
 * called first: it loads frames, sets the category and loads userInfo, which buildRequestParams
 * needs. setHost supplies the activity content view that showGIFT attaches the overlay to. While
 * the overlay is shown, frame changes feed frame ids to AdIdCollector. Hiding resets to the first
 * page and calls reportAdIds. For the OPEN category, hiding also recycles the frame bitmaps.
 */
package mobi.evnevik.android.fw;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.evnevik.android.fw.TCUManager.TC_GIFT_CATEGORY;
import mobi.evnevik.android.fw.cku.CkuManager;
import mobi.evnevik.android.fw.stat.CommonUtils;
import mobi.evnevik.android.fw.stat.StatManager;
import mobi.evnevik.android.fw.gift.CommonSlideLayout;
import mobi.evnevik.android.fw.gift.GIFTFrameView;
import mobi.evnevik.android.fw.gift.OnFrameClickListener;
import mobi.evnevik.android.fw.gift.OnSlideListener;
import mobi.evnevik.android.fw.resource.AssetLoader;
import mobi.evnevik.android.fw.resource.DebugLog;
import mobi.evnevik.android.fw.resource.DrawableLoader;
import mobi.evnevik.android.fw.resource.Language;
import mobi.evnevik.android.fw.resource.ProfileInfo;
import mobi.evnevik.android.fw.resource.model.AdItem;

/**
 * GIFT View
 */
public class GIFTView extends RelativeLayout implements
		android.view.View.OnClickListener, OnSlideListener,
		OnFrameClickListener {

	/**
	 * Holds one GIFTFrameView per loaded image; the arrows and close button are layered above it
	 * in this RelativeLayout.
	 */
	private CommonSlideLayout slideLayout;
	private ImageView leftArrow;
	private ImageView rightArrow;
	private ImageView closeButton;

	private Activity host;
	private ViewGroup container;
	/**
	 * Collects the ids of frames seen while shown and handles frame clicks; requestAds runs on
	 * show and reportAdIds on hide.
	 */
	private AdIdCollector frameController;

	/**
	 * Stays null until loadFrames receives a non-null list, and showGIFT does nothing while it is
	 * null.
	 */
	List frames;
	TC_GIFT_CATEGORY category;
	Language language;

	public GIFTView(Context context) {
		super(context);

		init();
	}

	public GIFTView(Context context, AttributeSet as) {
		super(context, as);
		init();
	}

	private void init() {
		// Views are created before listeners are bound, since bindListeners attaches to fields
		// that initViews fills.
		initViews();
		bindListeners();
		this.frameController = new AdIdCollector(this);
		language = CkuManager.getInstance().isChinese() ? Language.CHINESE : Language.ENGLISH;
	}

	private void loadFrames(List gifts) {
		if (gifts == null) {
			return;
		}
		// Keeps every gift, including ones skipped below. Each frame's id is its index in gifts,
		// so with three gifts and the second image missing, the slide layout holds frames with ids
		// 0 and 2.
		this.frames = new ArrayList(gifts);
		Context context = getContext();
		Resources res = getResources();
		// One LayoutParams instance is shared by all frames.
		LayoutParams lp = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		final int c = gifts.size();
		for (int i = 0; i < c; i++) {

			GIFTFrameView frame = new GIFTFrameView(this.getContext());
			frame.setId(i);
			frame.setLayoutParams(lp);
			frame.setOnFrameClickListener(this);
			if(language == Language.CHINESE) {
				frame.setFrameBackground(DrawableLoader.loadAssetDrawable(getContext(), "re/btn_bg.png"));
			} else {
				frame.setFrameBackground(DrawableLoader.loadAssetDrawable(getContext(), "re/btn_bg_e.png"));
			}

			AdItem adItem = (AdItem) gifts.get(i);
			String md5 = CommonUtils.md5(adItem.getImg());

			// The image is looked up in assets by the md5 of the item's img value; if it is
			// missing, no frame is added for that item.
			InputStream is = AssetLoader.openStream(context, md5);
			if (is == null) {
				DebugLog.info("not exists: " + adItem.getImg());
				DebugLog.info("responding md5: " + md5);
				continue;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The stream is closed right after decoding, once the bitmap no longer needs it.
			CommonUtils.closeQuietly(is);
			
			Drawable drawable = new BitmapDrawable(res, bitmap);
			frame.setBackgroundDrawable(drawable);

			slideLayout.addView(frame);
		}
	}

	private void initViews() {

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		slideLayout = new CommonSlideLayout(this.getContext());
		slideLayout.setLayoutParams(lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The arrow and close margins of 16 are raw pixels, not converted from dp.
		lp.leftMargin = 16;
		leftArrow = new ImageView(this.getContext());
		leftArrow.setLayoutParams(lp);
		Drawable arrowL = DrawableLoader.loadAssetDrawable(getContext(), "re/left_arrow.png");
		leftArrow.setImageDrawable(arrowL);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.rightMargin = 16;
		rightArrow = new ImageView(this.getContext());
		rightArrow.setLayoutParams(lp);
		Drawable arrowR = DrawableLoader.loadAssetDrawable(getContext(), "re/right_arrow.png");
		rightArrow.setImageDrawable(arrowR);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.topMargin = 16;
		lp.rightMargin = 16;
		closeButton = new ImageView(this.getContext());
		closeButton.setLayoutParams(lp);
		Drawable bd = DrawableLoader.loadAssetDrawable(getContext(), "re/close.png");
		closeButton.setImageDrawable(bd);

		this.addView(slideLayout);
		this.addView(leftArrow);
		this.addView(rightArrow);
		this.addView(closeButton);
	}

	/**
	 * Routes a report to the gift or open statistic by category; any other category sends nothing.
	 */
	static void sendRequest(TC_GIFT_CATEGORY category, Map params) {
		if (category == TC_GIFT_CATEGORY.GIFT) {
			StatManager.getInstance().trackGiftStat(params);
		} else if (category == TC_GIFT_CATEGORY.OPEN) {
			StatManager.getInstance().trackOpenStat(params);
		}
	}

	/**
	 * Assigned in initGIFTFrame; buildRequestParams reads it without a null check, so it must not
	 * be called before then.
	 */
	private ProfileInfo userInfo;

	final Map buildRequestParams() {
		String _l = language == Language.CHINESE ? "cn" : "en";
		Map params = new HashMap();
		params.put("rid_c", userInfo.baseRid);
		params.put("rid_n", userInfo.remoteRid);
		params.put("reqdt_c", userInfo.baseReqDt);
		params.put("reqdt_n", userInfo.remoteReqDt);
		params.put("_l", _l);
		return params;
	}

	private void bindListeners() {
		slideLayout.setOnSlideListener(this);
		leftArrow.setOnClickListener(this);
		rightArrow.setOnClickListener(this);
		closeButton.setOnClickListener(this);
	}

	/**
	 * Recycles every BitmapDrawable background in the slide layout; after this the frames cannot
	 * draw, so showGIFT calls it only when hiding the OPEN category.
	 */
	public void destory() {
		if (slideLayout != null) {
			final int c = slideLayout.getChildCount();
			for (int i = 0; i < c; i++) {
				Drawable d = slideLayout.getChildAt(i).getBackground();

				if (d != null && d instanceof BitmapDrawable) {
					Bitmap b = ((BitmapDrawable) d).getBitmap();
					if (!b.isRecycled()) {
						b.recycle();
					}
				}
			}
		}
	}
	
	/**
	 * Unknown categories leave gifts null, so loadFrames adds nothing and frames stays null, which
	 * keeps showGIFT from ever showing the view.
	 */
	public void initGIFTFrame(TC_GIFT_CATEGORY category) {
		List gifts = null; 
		if(category == TC_GIFT_CATEGORY.GIFT) {
			gifts = CkuManager.getInstance().getGiftList();
		} else if(category == TC_GIFT_CATEGORY.OPEN){
			gifts = CkuManager.getInstance().getOpenList();
		}
		this.category = category;
		
		if (gifts != null) {
			DebugLog.info(gifts.toString());
		}
		
		loadFrames(gifts);

		// The first page is the left edge, so the left arrow starts hidden; the right arrow is
		// hidden when there is at most one frame to page to.
		leftArrow.setVisibility(View.GONE);
		if (this.slideLayout.getChildCount() <= 1) {
			rightArrow.setVisibility(View.GONE);
		}
		userInfo = ProfileInfo.fromProfiles();
		// Only the GIFT category reports a req_type 1 exposure at load time.
		if (this.category == TC_GIFT_CATEGORY.GIFT) {
			Map params = buildRequestParams();
			params.put("req_type", "1");
			StatManager.getInstance().trackGiftStat(params);
		}
	}

	@Override
	public void onBoundryArrive(int position) {
		leftArrow.setVisibility(View.VISIBLE);
		rightArrow.setVisibility(View.VISIBLE);
		if (position == -1) {
			leftArrow.setVisibility(View.GONE);
		} else if (position == 1) {
			rightArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Guards arrow paging, frame-id collection and back-key handling so that they act only while
	 * the overlay is attached.
	 */
	private boolean shown = false;

	@Override
	public void onClick(View view) {
		if (view.equals(leftArrow)) {
			if (shown) {
				this.slideLayout.scrollToPrevious();
			}
		} else if (view.equals(rightArrow)) {
			if (shown) {
				this.slideLayout.scrollToNext();
			}
		} else if (view.equals(closeButton)) {
			this.showGIFT(false);
		}
	}

	@Override
	public void onFrameChange(int id) {
		// Frame ids are collected only while shown, so slides that happen during setup or after
		// hiding are not counted.
		if (shown && this.frameController != null) {
			this.frameController.addAdId(id);
		}
	}

	@Override
	public void onFrameClick(View view) {
		if (this.frameController != null) {
			this.frameController.clickAd(view.getId());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while shown; otherwise the key goes to normal handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && shown) {
			showGIFT(false);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The container is the activity's content view; a null host leaves any earlier container in
	 * place.
	 */
	public void setHost(Activity host) {
		this.host = host;
		if (this.host != null) {
			container = (ViewGroup) this.host
					.findViewById(android.R.id.content);
		}
	}

	public void showGIFT(boolean show) {
		if (container == null || this.frames == null) {
			return;
		}

		// Repeated calls with the current state return early, so requestAds and reportAdIds run
		// once per transition.
		if (show == shown) {
			return;
		}

		shown = show;

		if (show) {
			this.setVisibility(View.VISIBLE);

			// Added at index 0 and then brought to front, so it ends up drawn above the activity's
			// other content.
			if (container.indexOfChild(this) == -1) {
				// not exists
				container.addView(this, 0);
			}
			this.bringToFront();
			if (frameController != null) {
				frameController.requestAds();
			}
			// The first frame is reported by hand, because no frame-change event fires for the
			// page shown at start.
			if (this.slideLayout.getChildAt(0) != null) {
				this.onFrameChange(this.slideLayout.getChildAt(0).getId());
			}
		} else {
			this.setVisibility(View.GONE);
			container.removeView(this);
			// Paging resets to the first frame so the next show starts from page 0.
			this.slideLayout.scrollToPage(0);
			if (frameController != null) {
				frameController.reportAdIds();
			}

			if(this.category == TC_GIFT_CATEGORY.OPEN) {
				this.destory();
			}
		}

	}

	public boolean shows() {
		return this.shown;
	}
}
