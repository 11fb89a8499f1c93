package com.rennevo.privara.utils;

import java.util.ArrayList;

/**
 * Utility class to check if current weather is storm, hail or fog according to client app design.
 */
public class PhenomenonsHelper {

    /**
     * The lists are filled once in the static block and are never changed afterwards, so lookups
     * need no synchronization.
     */
    private static ArrayList<Integer> stormCodes = new ArrayList<>();
    private static ArrayList<Integer> hailCodes;
    private static ArrayList<Integer> fogCodes;

    static {
        stormCodes.add(13);
        stormCodes.add(17);
        stormCodes.add(29);
        stormCodes.add(95);
        stormCodes.add(96);
        stormCodes.add(97);
        stormCodes.add(98);
        // Codes 96 and 99 also appear in the hail list, so one phenomenon can report both storm
        // and hail.
        stormCodes.add(99);

        hailCodes = new ArrayList<>();
        hailCodes.add(27);
        hailCodes.add(89);
        hailCodes.add(90);
        hailCodes.add(99);
        hailCodes.add(96);

        fogCodes = new ArrayList<>();
        fogCodes.add(5);
        fogCodes.add(10);
        fogCodes.add(11);
        fogCodes.add(12);
        fogCodes.add(28);
        fogCodes.add(40);
        fogCodes.add(41);
        fogCodes.add(42);
        fogCodes.add(43);
        fogCodes.add(44);
        fogCodes.add(45);
        fogCodes.add(46);
        fogCodes.add(47);
        fogCodes.add(48);
        fogCodes.add(49);
    }


    /**
     * Returns if selected weather condition is known by privara to cause storm warning
     * @param phenomenon weather condition code
     * @return if phenomenon is storm
     */
    public static boolean getIsStormForPhenomenon(int phenomenon) {

        // contains autoboxes the int and compares with equals, so value matching works.
        if(stormCodes.contains(phenomenon)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if selected weather condition is known by privara to be a fog indicator
     * @param phenomenon weather condition code
     * @return if phenomenon is fog
     */
    public static boolean getIsFogForPhenomenon(int phenomenon) {

        if(fogCodes.contains(phenomenon)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if selected weather condition is known by privara to be a hail indicator
     * @param phenomenon weather condition code
     * @return if phenomenon is hail
     */
    public static boolean getIsHailForPhenomenon(int phenomenon) {

        if(hailCodes.contains(phenomenon)) {
            return true;
        } else {
            return false;
        }
    }
}
