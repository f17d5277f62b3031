/*
 * Lays out and paints one comic-style panel on a SketchPaper, keeping one Layout record per
 * speaker that holds that speaker's teller, action, balloon and badge. storyGenerateLayout finds
 * or creates the record for a Message's teller, creates or updates its parts and recounts tellers.
 * storyLayout then uses that count and the Lineup to compute each part's target position and
 * scale, grows the paper when parts spill off the top, and separates overlapping balloons.
 * storyApply commits those targets, and onDraw paints the background and then each record.
 * storyLayout does nothing until setLineup has been called, and touch events go to the gesture
 * detector and then to every part.
 */
package net.welvabex.android.sketchbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.LinkedList;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.app.R;
import net.welvabex.android.network.TTElement;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class Cut extends SketchPaper implements SketchSupplies.OnSuppliesListener, TTElement.OnDownloadListener, Drawable.Callback, GestureDetector.OnGestureListener {

	/**
	 * Groups the parts belonging to one speaker identifier; any of the four parts may be null, and
	 * every user of a Layout checks each part before touching it.
	 */
	private class Layout {
		
		public String identifier;
		
		public Balloon balloon;
		
		public Teller teller;
		
		public Action action;
		
		public Badge badge;
		
		/**
		 * Commits pending transforms in the order teller, action, balloon, badge, skipping absent
		 * parts.
		 */
		public void applyTransform () {
			
			if (teller != null) {
				
				teller.applyTransform ();
			}
			if (action != null) {
				
				action.applyTransform ();
			}
			if (balloon != null) {
				
				balloon.applyTransform ();
			}
			if (badge != null) {
				
				badge.applyTransform ();
			}
		}
	}
	
	/**
	 * Kept in insertion order, which decides both the lineup slot each speaker receives in
	 * storyLayout and paint order in onDraw, so later speakers draw on top.
	 */
	private LinkedList<Layout> layouts = new LinkedList<Layout> ();
	
	protected BitmapDrawable backgroundDrawable;

	/**
	 * This flag and the two below are reset to true at the start of every storyLayout, and only an
	 * action layout turns them off again.
	 */
	protected Boolean backgroundEnabled = true;
	
	protected Boolean balloonEnabled = true;
	
	protected Boolean tellerEnabled = true;
	
	protected float maximumBackgroundScale = 2.0f;
	
	/**
	 * Starts at the maximum and is recomputed from the teller count in storyLayout before it is
	 * used to enlarge the background in onDraw.
	 */
	protected float backgroundScale = maximumBackgroundScale;
	
	/**
	 * Recounted from scratch at the end of each storyGenerateLayout, and used as the lineup key in
	 * storyLayout.
	 */
	protected int numberOfTeller = 0;
	
	/**
	 * Used in storyLayout's background-scale formula, where the step is divided by maximumTeller -
	 * 1.
	 */
	protected int maximumTeller = 4;
	
	protected Lineup lineup = null;
	
	protected Paint outlinePaint;
	
	/**
	 * Holds the badge created by the latest message that created one, and becomes null when a
	 * message names a speaker who already had a badge.
	 */
	protected Badge lastBadge;
	
	private GestureDetector gestureDetector;

	public Cut (Context context) {
		
		this (context, null);
	}
	
	public Cut (Context context, AttributeSet attrs) {
		
		this (context, attrs, 0);
	}
	
	public Cut(Context context, AttributeSet attrs, int defStyle) {
		
		super (context, attrs, defStyle);
		
		// Used only for the frame drawn around the panel in STORY style; its stroke width is reset
		// on every draw.
		outlinePaint = new Paint ();
		outlinePaint.setStrokeWidth (1.0f);
		outlinePaint.setColor (0xff000000);
		outlinePaint.setStyle (Paint.Style.STROKE);
		outlinePaint.setAntiAlias (true);
		outlinePaint.setStrokeCap (Paint.Cap.ROUND);
		outlinePaint.setStrokeJoin (Paint.Join.ROUND);

		// Long press is enabled so onLongPress below can forward long presses to every part.
		gestureDetector = new GestureDetector (context, this);
		gestureDetector.setIsLongpressEnabled (true);
	}
	
	public void setLineup (final Lineup layout) {
		
		lineup = layout;
	}
	
	public void showLastBadge () {
		
		if (lastBadge != null){
			
			lastBadge.show ();
		}
	}
	
	/**
	 * Matches the layout by message.teller; the first message from a speaker appends a new record,
	 * so the speaker's position in the list is fixed by when that speaker first appears.
	 */
	@Override
	public void storyGenerateLayout (Message message) {
		
		Layout layout = null;
		
		for (Layout iter : layouts) {
				
			if (iter.identifier.equals (message.teller)) {
				
				layout = iter;
				break;
			}
		}
		if (layout == null) {
			
			layout = new Layout ();
			layout.identifier = message.teller;
			
			layouts.add (layout);
		}
		
		// A background is looked up only for messages with a background key and no action; passing
		// this as the listener lets onDownloadCompleted(TTElement) set the background later.
		if ( message.background.length () > 0 && message.action.length () <= 0 ) {
			
			TTElement element = TTElement.getElement (getContext (), message.background, this);
			if (element != null) {

				JSONArray textures = JSONUtil.getSafeArray (element.getStatus (), "textures");
				if (textures != null) {
					
					int length = textures.length ();
					// Only the first texture entry is examined, because the break at the end of
					// the body ends the loop after one pass, and an exception while reading the
					// entry ends it as well.
					for (int i = 0; i < length; ++i) {
						
						try {
							String key = textures.getJSONObject (i).getString ("name");
							if (key == null) {
								
								continue;
							}
							
							Drawable drawable = element.getData (key);
							if (drawable instanceof BitmapDrawable) {

								backgroundDrawable = (BitmapDrawable)drawable;
							}
						} catch (Exception ignored) {
							
							break;
						}
						break;
					}
				}
			}
		}
		
		// Falls back to the bundled default image only when no background has been set yet, so a
		// background from an earlier message is kept.
		if (message.action.length () <= 0 && backgroundDrawable == null) {
			
			Drawable drawable = getContext ().getResources ().getDrawable (R.drawable.common_image_default_background);
			if (drawable instanceof BitmapDrawable) {

				backgroundDrawable = (BitmapDrawable)drawable;
			}
		}
		
		// Each part is created once per speaker and then only has its resource key and ratio
		// refreshed, so a later message swaps content without replacing the object.
		if (message.action.length () > 0) {
			
			if (layout.action == null) {
				
				layout.action = new Action ();
				layout.action.setContext (getContext ());
				layout.action.setPaper (this);
				layout.action.setCallback (this);
				// New parts are flagged incoming so storyLayout first commits them at zero scale
				// and then sets their real target scale.
				layout.action.setIncomming (true);
				
				layout.action.setListener (this);
			}
			
			layout.action.setCriterionRatio (criterionRatio ());
			layout.action.setResourceKey (message.action);
		}
		
		if (message.expression.length () > 0) {
			
			if (layout.teller == null) {
				
				layout.teller = new Teller ();
				layout.teller.setContext (getContext ());
				layout.teller.setPaper (this);
				layout.teller.setCallback (this);
				layout.teller.setIncomming (true);

				layout.teller.setListener (this);
			}
			
			layout.teller.setCriterionRatio (criterionRatio ());
			layout.teller.setResourceKey (message.expression);
		}
		
		if (message.nickname.length () > 0) {
			
			if (layout.badge == null) {
				
				layout.badge = new Badge ();
				layout.badge.setContext (getContext ());
				layout.badge.setPaper (this);
				layout.badge.setCallback (this);
				layout.badge.setIncomming (true);
				layout.badge.setListener (this);
				
				// A badge is recorded as the latest only on the message that creates it; any later
				// nickname for the same speaker clears lastBadge, so showLastBadge then does
				// nothing.
				lastBadge = layout.badge;
			} else {
				lastBadge = null;
			}
			layout.badge.setNickname (message.nickname);
		}
		
		// A balloon is needed for story text, an explicit balloon resource or attached data; a
		// resource key takes precedence over message.code.
		if (message.story.length () > 0 || message.balloon.length () > 0 || message.data != null) {
			
			if (layout.balloon == null) {
			
				layout.balloon = new Balloon ();
				layout.balloon.setContext (getContext ());
				layout.balloon.setPaper (this);
				layout.balloon.setCallback (this);
				layout.balloon.setIncomming (true);

				layout.balloon.setListener (this);
			}
			
			if (message.balloon.length () > 0) {
				
				layout.balloon.setResourceKey (message.balloon);
			} else {

				layout.balloon.setCode (message.code);
			}
			
			layout.balloon.story = message.story;
			// Balloons use a fixed ratio of 1 instead of criterionRatio, because storyLayout sizes
			// them from the paper width.
			layout.balloon.setCriterionRatio (1.0f);
			
			// message.created must be a decimal long; otherwise Long.parseLong throws
			// NumberFormatException out of this method, after the earlier parts were already
			// updated.
			if (message.data == null) {
				
				layout.balloon.addStory (message.story, Long.parseLong (message.created), this);
			} else {
				
				layout.balloon.addData (message.data, message.story, Long.parseLong (message.created), this);
			}
		}
		
		// Counts layouts that have a teller, so records holding only a balloon or badge do not
		// change the lineup key.
		numberOfTeller = 0;
		for (Layout iter : layouts) {
			
			if (iter.teller != null) {
				
				numberOfTeller++;
			}
		}
	}
	
	/**
	 * Computes every part's target, committing only the zero-scale start of incoming parts, and
	 * leaves the final targets for storyApply.
	 */
	@Override
	public void storyLayout () {
		
		if (lineup == null) {
			
			return;
		}
		
		this.backgroundEnabled = true;
		this.balloonEnabled = true;
		this.tellerEnabled = true;
		
		Boolean action = false;
		
		// Example with maximum scale 2 and maximumTeller 4: diff is 1/3, so one teller gives a
		// scale of 2, four give 1, and zero tellers give about 2.33.
		float diff = (this.maximumBackgroundScale - 1.0f) / (this.maximumTeller - 1);
		backgroundScale = 1.0f + (this.maximumTeller - this.numberOfTeller) * diff;

		// order advances only inside the teller branch, so a layout without a teller uses the same
		// lineup slot as the next teller; a missing slot ends the whole pass, which also skips the
		// balloon separation below.
		int order = 0;
		for (Layout layout: layouts) {
			
			Lineup.Element element = lineup.element (this.numberOfTeller, order);
			if ( element == null ) {
				
				return;
			}
			
			SketchSupplies.Alignment alignment = element.alignment; 
			float pivotX = element.pivotX;  
			float pivotY = element.pivotY;
			float scaleX = element.scaleX;
			float scaleY = element.scaleY;
			
			float x = 0.0f;
			float y = 0.0f;

			float w = 0.0f;
			float h = 0.0f;

			float iw = 0.0f;
			float ih = 0.0f;
			
			/* action not null */
			if (layout.action != null) {
				
				action = true;
				alignment = SketchSupplies.Alignment.LEFT;
				
				this.backgroundEnabled = false;
				
				if (layout.action.getElement ()== null) {
					
					this.tellerEnabled = false;
				}
				
				layout.action.setCriterionRatio (criterionRatio ());

				/* paper height follows the action's aspect ratio */
				if (layout.action.getIntrinsicWidth () != 0 && layout.action.getIntrinsicHeight () != 0) {
					
					// Example: on a paper 600 wide, an action of 300 by 200 sets the paper height
					// to 200 × (600 / 300) = 400.
					size.y = (int)((float)layout.action.getIntrinsicHeight () * (getIntrinsicWidth () / (float)layout.action.getIntrinsicWidth ()));
				}

				// An incoming action is committed at the centre with zero scale, so the later
				// target of scale 1 starts from nothing.
				if (layout.action.isIncomming ()) {
					
					layout.action.setToPosition (getIntrinsicWidth () * 0.5f, getIntrinsicHeight () * 0.5f);
					layout.action.setToScale (0.0f, 0.0f);

					layout.action.applyTransform ();
				}
				layout.action.setToPosition (getIntrinsicWidth () * 0.5f, getIntrinsicHeight () * 0.5f);
				layout.action.setToScale (1.0f, 1.0f);
			}
			
			if (layout.teller != null) {

				layout.teller.setCriterionRatio (criterionRatio ());
				layout.teller.setAlignment (alignment);

				// w and h are the teller's scaled size, and x, y, iw and ih describe its area
				// inside that size; the badge and balloon code below reuse all six values.
				w = layout.teller.getIntrinsicWidth () * layout.teller.getCriterionRatio () * scaleX;
				h = layout.teller.getIntrinsicHeight () * layout.teller.getCriterionRatio () * scaleY;
				
				x = w * layout.teller.getArea ().left;  
				y = h * layout.teller.getArea ().top;

				iw = w * layout.teller.getArea ().width ();
				ih = h * layout.teller.getArea ().height ();
				
				// LEFT and CENTER both face direction -1; only RIGHT faces 1.
				switch (alignment) {
				case LEFT :
					
					layout.teller.setToDirection (-1.0f);
					break;
					
				case CENTER :
					
					layout.teller.setToDirection (-1.0f);
					break;
					
				case RIGHT :
					
					layout.teller.setToDirection (1.0f);
					break;
					
				default :
					break;
				}
				
				/* action position */
				if (layout.action != null) {

					// Anchors the teller to the action's pivot and scales it so its drawn width
					// equals criterionWidth of the paper width, e.g. 0.25 × 600 = 150 against a
					// 300-wide teller gives a scale of 0.5; both axes use the width, so the aspect
					// ratio is kept, and w and h are overwritten without the lineup scale.
					if (layout.action.element != null) {
						
						float actionX = getIntrinsicWidth () * layout.action.pivot.x;
						float actionY = getIntrinsicHeight () * layout.action.pivot.y;
						float criterionWidth = getIntrinsicWidth () * layout.action.criterionWidth;

						w = layout.teller.getIntrinsicWidth () * layout.teller.criterionRatio;
						h = layout.teller.getIntrinsicHeight () * layout.teller.criterionRatio;

						scaleX = criterionWidth / w;
						scaleY = criterionWidth / w;
						if (criterionWidth == 0.0f) {
							
							this.tellerEnabled = false;
						}
						
						if (layout.teller.isIncomming ()) {
							
							layout.teller.setToPosition (actionX, actionY);
							layout.teller.setToScale (0.0f, 0.0f);
							
							layout.teller.applyTransform ();
						}
						
						layout.teller.setToPosition (actionX, actionY);
						layout.teller.setToScale (scaleX, scaleY);
					}
				} else {
					// Without an action the teller sits at its lineup pivot, converted to absolute
					// coordinates, and takes the lineup scale.
					if (layout.teller.isIncomming ()) {

						layout.teller.setToPosition (this.absoluteX (pivotX), this.absoluteY (pivotY));
						layout.teller.setToScale (0.0f, 0.0f);
						
						layout.teller.applyTransform ();
					}
					
					layout.teller.setToPosition (this.absoluteX (pivotX), this.absoluteY (pivotY));
					layout.teller.setToScale (scaleX, scaleY);
				}
				++order;
			}
			
			if (layout.badge != null) {
				
				// Starts from the lineup alignment, which an action layout may switch to RIGHT
				// below when the badge would run off the right edge.
				layout.badge.alignment = alignment;

				float pax = this.absoluteX (pivotX);
				float pay = this.absoluteY (pivotY);
				float cx = 0.0f;
				float cy = 0.0f;

				if (layout.action != null) {

					// Reads the teller's target when the layout has a teller; otherwise the badge
					// starts from the origin.
					if (layout.teller != null) {
						
						cx = layout.teller.getToPosition ().x;  
						cy = layout.teller.getToPosition ().y;  
					}

					// Badges in an action layout start at the teller's target, or at the origin
					// when there is no teller; they flip to RIGHT alignment at the right edge and
					// are pulled up at the bottom edge.
					if (layout.badge.getIntrinsicWidth () + cx > getIntrinsicWidth ()) {
						
						layout.badge.alignment = SketchSupplies.Alignment.RIGHT;
					}
					if (layout.badge.getIntrinsicHeight () + cy > getIntrinsicHeight ()) {
						
						cy = getIntrinsicHeight () - layout.badge.getIntrinsicHeight ();
					}
				} else {

					// Example for LEFT: pivot x 300, w 200, x 20 and iw 100 give cx = 300 − 100 +
					// 20 + 80 = 300, i.e. 80% across the teller's area; RIGHT uses 20% instead,
					// and both sit 20% down.
					switch (alignment) {
					
					case LEFT :
					case CENTER :
						
						cx = pax - 0.5f * w;
						cy = pay - 0.5f * h;
						
						cx = cx + x + iw - 0.2f * iw; 
						cy = cy + y + 0.2f * ih;
						break;
					
					case RIGHT :
						
						cx = pax - 0.5f * w;
						cy = pay - 0.5f * h;
						
						cx = cx + x + 0.2f * iw; 
						cy = cy + y + 0.2f * ih;

						break;
						
					default :
						break;
					}
				}
				
				// Badges are placed directly with setPoint and have no grow-in step, so the
				// incoming flag is only cleared.
				if (layout.badge.isIncomming ()) {
					
					layout.badge.setIncomming (false);
				}
				
				layout.badge.setPoint(cx, cy);
			}

			if (layout.balloon != null) {
				
				// Width limits depend on story length: up to 50 characters uses 0.4/0.5/0.2 of the
				// paper, over 50 uses 0.7/0.7/0.5, and over 100 uses 0.8 for all three, since the
				// later check overrides the earlier one.
				layout.balloon.setCriterionWidth ( getIntrinsicWidth () * 0.4f);
				layout.balloon.setMaximumWidth ( getIntrinsicWidth () * 0.5f);
				layout.balloon.setMinimumWidth ( getIntrinsicWidth () * 0.2f);
				layout.balloon.setAlignment (alignment);

				if (layout.balloon.story.length () > 50) {
				 
					layout.balloon.setCriterionWidth ( getIntrinsicWidth () * 0.7f);
					layout.balloon.setMaximumWidth ( getIntrinsicWidth () * 0.7f);
					layout.balloon.setMinimumWidth ( getIntrinsicWidth () * 0.5f);
				}
				
				if (layout.balloon.story.length () > 100) {
					 
					layout.balloon.setCriterionWidth ( getIntrinsicWidth () * 0.8f);
					layout.balloon.setMaximumWidth ( getIntrinsicWidth () * 0.8f);
					layout.balloon.setMinimumWidth ( getIntrinsicWidth () * 0.8f);
				}
				
				// Called after the width limits are set and before getTail and the intrinsic size
				// are read below.
				layout.balloon.typing ();

				float pax = this.absoluteX (pivotX);
				float pay = this.absoluteY (pivotY);
				float bx = 0.0f;
				float by = 0.0f;
				
				// Places the balloon so its tail tip lands on a point: 80% or 20% across and 20%
				// down the teller's area for LEFT or RIGHT, or exactly the pivot for CENTER.
				switch (alignment) {
				
				case LEFT :
					
					pax = pax - 0.5f * w;
					pay = pay - 0.5f * h;

					bx = pax + x + iw - (0.2f * iw) - layout.balloon.getTail ().x;
					by = pay + y + (0.2f * ih) - layout.balloon.getTail ().y;
					
					break;
					
				case CENTER :

					bx = pax -  layout.balloon.getTail ().x;
					by = pay -  layout.balloon.getTail ().y;

					break;
				
				case RIGHT :
					
					pax = pax - 0.5f * w;
					pay = pay - 0.5f * h;
					
					bx = pax + x + (0.2f * iw) - layout.balloon.getTail ().x; 
					by = pay + y + (0.2f * ih) - layout.balloon.getTail ().y;
						
					break;
					
				default :
					break;
				}
				
				// The values above are the balloon's top-left corner; adding half its size gives
				// the centre, which is what the position targets hold.
				bx = bx + layout.balloon.getIntrinsicWidth () * 0.5f;
				by = by + layout.balloon.getIntrinsicHeight () * 0.5f;

				// An incoming balloon is first committed at the teller's target, or at the
				// corrected pivot without a teller, so it moves out from the speaker; the flag is
				// cleared so this happens only once.
				if (layout.balloon.isIncomming ()) {
					
					layout.balloon.setIncomming (false);

					if (layout.teller != null) {

						layout.balloon.setToPosition (layout.teller.getToPosition ().x, layout.teller.getToPosition ().y);
					}
					else {

						layout.balloon.setToPosition (pax, pay);
					}
					
					layout.balloon.setToScale (1.0f, 1.0f);
					layout.balloon.applyTransform ();
				}
				
				layout.balloon.setToPosition (bx, by);
				layout.balloon.setToScale (1.0f, 1.0f);

				// Pulls the balloon up so its bottom edge does not pass the paper's bottom.
				if (layout.balloon.getToPosition ().y + (layout.balloon.getIntrinsicHeight () * 0.5f) > getIntrinsicHeight ()) {
					
					layout.balloon.setToPosition (layout.balloon.getToPosition ().x, getIntrinsicHeight () - (layout.balloon.getIntrinsicHeight () * 0.5f));
				}
				
				// Balloons are collapsed and hidden whenever a layout has an action.
				if (layout.action != null) {
					
					layout.balloon.setToScale (0.0f, 0.0f);
					this.balloonEnabled = false;
				}
			}
		}
		
		// Without an action, balloons are treated as circles; each overlapping pair is pushed
		// apart along the line between centres, each by half the overlap, e.g. radii 50 and 50 at
		// distance 80 move 10 each to reach 100.
		if (!action) {
			
			/* push overlapping balloons apart */
			for (int i = 0; i < layouts.size (); ++i) {
				
				Layout layoutA = layouts.get (i);
				
				Balloon balloonA = layoutA.balloon;
				if (balloonA == null) {
					
					continue;
				}
				PointF posA = balloonA.getToPosition ();
				float radA = balloonA.getRadius ();
				
				for (int j = 0; j < layouts.size (); ++j) {
					
					Layout layoutB = layouts.get (j);
					
					Balloon balloonB = layoutB.balloon;
					// Each pair is visited twice, once as (A, B) and once as (B, A); after the
					// first push the second visit normally finds no overlap and skips.
					if (balloonB == null || balloonA == balloonB ) {
						
						continue;
					}
					
					PointF posB = balloonB.getToPosition ();
					float radB = balloonB.getRadius ();
					
					float distance = (float)Math.sqrt ( (posB.x - posA.x) * (posB.x - posA.x) + (posB.y - posA.y) * (posB.y - posA.y) );
					if ( radA + radB <= distance) {
						
						continue;
					}
					
					float scala = (radA + radB -  distance) * 0.5f;
	
					/* A */
					PointF vector = SketchKits.normalize (SketchKits.vector (posB, posA));
					vector = SketchKits.vectorMultiply (vector, scala);
					posA.set (posA.x + vector.x, posA.y + vector.y);					

					/* B */
					vector = SketchKits.normalize (SketchKits.vector (posA, posB));
					vector = SketchKits.vectorMultiply (vector, scala);
					posB.set (posB.x + vector.x, posB.y + vector.y);
					
					balloonA.toTranslate = posA;
					balloonB.toTranslate = posB;
				}
			}
			
			
			for (Layout layout: layouts) {

				if (layout.balloon != null) {
 
					// Keeps each balloon at least one pixel inside the left and right edges after
					// separation.
					if (layout.balloon.getToPosition ().x - (layout.balloon.getIntrinsicWidth () * 0.5f) < 1.0f) {
						
						layout.balloon.setToPosition (1.0f + layout.balloon.getIntrinsicWidth () * 0.5f, layout.balloon.getToPosition ().y);
					}
					
					if (layout.balloon.getToPosition ().x + (layout.balloon.getIntrinsicWidth () * 0.5f) > getIntrinsicWidth () - 1) {
						
						layout.balloon.setToPosition (getIntrinsicWidth () - 1 - (layout.balloon.getIntrinsicWidth () * 0.5f), layout.balloon.getToPosition ().y);
					}
				}
			}

			// minimumY starts at 0, so only parts whose tops rise above the paper are counted; the
			// slots are recomputed with the same order rule as the first pass.
			float minimumY = 0.0f;
			order = 0;
			
			for (Layout layout: layouts) {
				
				Lineup.Element element = lineup.element (this.numberOfTeller, order);
				if ( element == null ) {
					
					return;
				}
				
				float pay = absoluteY (element.pivotY);
				float sy = element.scaleY;
				
				if (layout.teller != null) {

					float h = layout.teller.getIntrinsicHeight () * layout.teller.getCriterionRatio () * sy;

					minimumY = Math.min (minimumY, pay - 0.5f * h);
				}
				if (layout.balloon != null) {
					
					PointF pos = layout.balloon.getToPosition ();
					minimumY = Math.min (minimumY, pos.y - layout.balloon.getIntrinsicHeight () * 0.5f);
				}
				
				if (layout.teller != null) {
					++order;
				}
			}
			// Example: a balloon top at −30 grows the paper by 30 and moves every teller, balloon
			// and badge down by 30.
			if (minimumY < 0.0f) {
				
				float dy = -1.0f * minimumY;

				size.y = size.y + (int) dy;
				for (Layout layout: layouts) {
					
					if (layout.teller != null) {
						
						layout.teller.setToPosition (layout.teller.getToPosition ().x,  layout.teller.getToPosition ().y + dy);
					}
					
					if (layout.balloon != null) {
						
						layout.balloon.setToPosition (layout.balloon.getToPosition ().x, layout.balloon.getToPosition ().y + dy);
					}

					if (layout.badge != null) {
						
						layout.badge.setToPosition (layout.badge.getToPosition ().x, layout.badge.getToPosition ().y + dy);
					}
				}
			}

		}
	}
	
	/**
	 * Commits every layout's transforms in list order; the animated argument is not used.
	 */
	@Override
	public void storyApply (Boolean animated) {
		
		for (Layout layout : layouts) {
			
			layout.applyTransform ();
		}
	}
	
	/**
	 * Clears the painted flag and asks the callback to reload this paper once supplies finish
	 * downloading.
	 */
	@Override
	public void onDownloadCompleted (SketchSupplies supplies) {
	
		this.painted = false;
		
		if (this.callback != null) {
			
			this.callback.onReload (this);
		}
	}
	
	@Override
	protected void onDraw (Canvas canvas) {

		super.onDraw (canvas);
		
		// Fits the background to the paper width and enlarges it by backgroundScale, anchored at
		// the bottom; e.g. a 300×200 bitmap on a 600-wide paper at scale 2 becomes 1200×800, with
		// y set to the paper height minus 800.
		if (this.backgroundDrawable != null && this.backgroundEnabled) {
		
			float ratio = (float)getIntrinsicWidth () / (float)this.backgroundDrawable.getIntrinsicWidth ();  
			
			float w = this.backgroundDrawable.getIntrinsicWidth () * ratio * backgroundScale;
			float h = this.backgroundDrawable.getIntrinsicHeight () * ratio * backgroundScale;
			
			float x = irisout (getIntrinsicWidth (), w);
			float y = getIntrinsicHeight () - h;
			
			this.backgroundDrawable.setBounds ((int)x , (int)y, (int)(x + w), (int)(y + h));
			this.backgroundDrawable.draw (canvas);
		}
		
		// Each action is drawn in two passes with different flags so that the teller is painted
		// between them, then the balloon and the badge are painted on top.
		for (Layout layout : layouts) {
			
			if (layout.action != null) {
				
				layout.action.setFlags (64);
				
				layout.action.draw (canvas);
			}
			if (layout.teller != null && tellerEnabled) {
				
				layout.teller.draw (canvas);
			}
			if (layout.action != null) {
				
				layout.action.setFlags (32);

				layout.action.draw (canvas);
			}
			if (layout.balloon != null && this.balloonEnabled) {
				
				layout.balloon.draw (canvas);
			}
			if (layout.badge != null) {
				
				layout.badge.draw (canvas);
			}
		}
		
		switch (style) {

		case STORY :
			
			// The frame width follows the criterion ratio but is never thinner than one pixel.
			float width = 2.0f * criterionRatio ();
			if (width < 1.0f) {
				
				width  = 1.0f;
			}
			
			outlinePaint.setStrokeWidth (width);
			canvas.drawRect(0, 0, getIntrinsicWidth (), getIntrinsicHeight (), outlinePaint);
			break;
			
		default :
			break;
		}
	}
	
	/**
	 * Unlike the lookup in storyGenerateLayout, this loop keeps going until the first
	 * BitmapDrawable, then recomputes the layout without animation and redraws; an exception stops
	 * the search.
	 */
	@Override
	public void onDownloadCompleted (TTElement element) {
		
		if (element != null) {

			JSONArray textures = JSONUtil.getSafeArray (element.getStatus (), "textures");
			if (textures != null) {
				
				int length = textures.length ();
				for (int i = 0; i < length; ++i) {
					
					try {
						String key = textures.getJSONObject (i).getString ("name");
						if (key == null) {
							
							continue;
						}
						
						Drawable drawable = element.getData (key);
						if (drawable instanceof BitmapDrawable) {

							backgroundDrawable = (BitmapDrawable)drawable;
							
							apply (false);
							invalidate ();

							return;
						}
					} catch (Exception ignored) {
						
						return;
					}
				}
			}
		}
	}
	
	@Override
	public void onDownloadFailed (Exception e) {
	}
	
	/**
	 * Any part asking to redraw invalidates the whole paper.
	 */
	@Override
	public void invalidateDrawable (Drawable who) {

		invalidate ();
	}

	@Override
	public void scheduleDrawable (Drawable who, Runnable what, long when) {
	}

	@Override
	public void unscheduleDrawable (Drawable who, Runnable what) {
	}
	
	/**
	 * The gesture detector sees each event first; every part then receives the event as well, and
	 * touching a teller also reveals that speaker's badge.
	 */
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		
		Boolean returnValue = gestureDetector.onTouchEvent (event);
		
		for (Layout layout : layouts) {
			
			if (layout.teller != null && layout.teller.touch (event)) {
			
				if (layout.badge != null) {
					
					layout.badge.show ();	
					invalidate ();
				}
			}
			if (layout.action != null) {
				
				layout.action.touch (event);
			}
			if (layout.balloon != null) {
				
				layout.balloon.touch (event);
			}
			if (layout.badge != null) {
				
				layout.badge.touch (event);
			}
		}
		
		return returnValue;
	}

	/**
	 * Returning true for the down event keeps the gesture detector receiving the rest of the
	 * gesture, so long presses can fire.
	 */
	@Override
	public boolean onDown (MotionEvent e) {
 
		return true;
	}

	@Override
	public void onShowPress (MotionEvent e) {
 
	}

	@Override
	public boolean onSingleTapUp (MotionEvent e) {

		return false;
	}

	@Override
	public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	/**
	 * Forwards the long press to every part of every layout, and each part receives it whatever
	 * its position.
	 */
	@Override
	public void onLongPress (MotionEvent e) {
 
		for (Layout layout : layouts) {
			
			if (layout.teller != null) {
			
				layout.teller.longPress (e);
			}
			if (layout.action != null) {
				
				layout.action.longPress (e);
			}
			if (layout.balloon != null) {
				
				layout.balloon.longPress (e);
			}
			if (layout.badge != null) {
				
				layout.badge.longPress (e);
			}
		}
	}

	@Override
	public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
 
		return false;
	}
}
