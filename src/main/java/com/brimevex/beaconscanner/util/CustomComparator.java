/*
 * Orders assets by tag number using the tag number's own compareTo.
 */
package com.brimevex.beaconscanner.util;

import com.brimevex.beaconscanner.dto.Asset;

import java.util.Comparator;

public class CustomComparator implements Comparator<Asset> {

  @Override
  public int compare(Asset asset1, Asset asset2) {
    if( asset1.getTagNumber() == null && asset2.getTagNumber() == null){
      return 0 ;
    }
    // A missing tag number sorts before any present one, and two missing ones tie.
    if( asset1.getTagNumber() == null){
      return -1 ;
    }else if( asset2.getTagNumber() == null){
      return 1 ;
    }
    if( asset1.getTagNumber().equals( asset2.getTagNumber())){
      return 0 ;
    }

    return asset1.getTagNumber().compareTo(asset2.getTagNumber()) ;
  }
}
