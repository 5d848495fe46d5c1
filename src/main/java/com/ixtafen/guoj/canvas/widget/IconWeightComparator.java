package com.ixtafen.guoj.canvas.widget;

import com.ixtafen.guoj.canvas.bean.IconAd;

import java.util.Comparator;
import java.util.Random;

/**
 * Sorts icon ads by weight, highest first; equal weights are ordered randomly
 */
public class IconWeightComparator implements Comparator<IconAd> {
	private final int seed = new Random().nextInt();

	@Override
	public int compare(IconAd object1, IconAd object2) {
		return compareByWeight(object1, object2);
	}

	public int compareByWeight(IconAd xi, IconAd yi){
		// Comparing yi with xi puts higher weights first.
		int result = Integer.compare(yi.getWeight(), xi.getWeight());
		// On a tie, each ad gets a random key drawn from this comparator's seed, the same for it
		// in every comparison, so the order of equal weights is random but consistent.
		if(result == 0){
			return Integer.compare(new Random(seed ^ System.identityHashCode(xi)).nextInt(),
					new Random(seed ^ System.identityHashCode(yi)).nextInt());
		}else{
			return result;
		}
	}
}
