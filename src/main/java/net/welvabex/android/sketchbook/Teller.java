/*
 * Positions a texture inside an element. For each entry of the element's "textures" status array,
 * it places the named drawable so that its pivot sits at the element's centre. It then stores the
 * drawable's bounds in the inherited area, as fractions of the element size.
 */
package net.welvabex.android.sketchbook;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import net.fenvedex.android.util.JSONUtil;
import net.welvabex.android.network.TTElement;

import org.json.JSONArray;
import org.json.JSONObject;

public class Teller extends SketchSupplies {
	@Override
   	public void onDraw(Canvas canvas) {
   		
   	}
	
	@Override
	public void onApplyTransform() {
		
	}
	
	/**
	 * Each named texture overwrites area, so the last one processed decides it. A missing key or
	 * drawable jumps to the catch, which ends the loop and leaves area as last set.
	 */
	@Override
	public void onApplyElement(TTElement element) {
		float cx = element.getSize().x * 0.5f;
		float cy = element.getSize().y * 0.5f;
		
		JSONArray textures = JSONUtil.getSafeArray(element.getStatus(), "textures");
		if(textures != null) {
			int length = textures.length();
				
			try {
				for(int i = 0; i < length; ++i) {
					JSONObject data = textures.getJSONObject(i);
					
					String name = data.getString("name");
					if(name != null) {
						float px = (float)data.getDouble("pivot_x");
						float py = (float)data.getDouble("pivot_y");
						Drawable drawable = element.getData(name);
						float width = drawable.getIntrinsicWidth();
						float height = drawable.getIntrinsicHeight();
						
						// For example, a size of 200x100, a drawable of 50x40 and a pivot of
						// 0.5,0.5 give x = 75 and y = 30. That yields area 0.375, 0.3, 0.625, 0.7.
						float x = cx - width * px;
						float y = cy - height * py;
						
						area.left = x / element.getSize().x;
						area.top = y / element.getSize().y;
						area.right = area.left + width / element.getSize().x;
						area.bottom = area.top + height / element.getSize().y;
					}
				}
			} catch (Exception e) {

			}
		}
	}
}
