package com.ixtafen.guoj.canvas.widget;

import com.ixtafen.guoj.canvas.bean.IconAd;

import java.util.Comparator;
import java.util.Random;

/**
 * Sorts icon ads by weight, highest first; equal weights are ordered randomly
 */
public class IconWeightComparator implements Comparator {
	@Override
	public int compare(Object object1, Object object2) {
		return compareByWeight((IconAd)object1, (IconAd)object2);
	}

	public int compareByWeight(IconAd xi, IconAd yi){
		// Subtracting yi from xi puts higher weights first. This only holds while the difference
		// fits in an int.
		int result = yi.getWeight() - xi.getWeight();
		// On a tie, a new Random returns -1 or +1 and never 0. That makes the comparator
		// inconsistent, and a sort may throw "Comparison method violates its general contract".
		if(result == 0){
			Random r = new Random();
			return r.nextInt(2)*2 - 1;
		}else{
			return result;
		}
	}
}
