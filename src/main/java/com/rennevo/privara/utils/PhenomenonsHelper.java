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
    private static ArrayList<Integer> isStorm = new ArrayList<>();
    private static ArrayList<Integer> isHail;
    private static ArrayList<Integer> isFog;

    static {
        isStorm.add(13);
        isStorm.add(17);
        isStorm.add(29);
        isStorm.add(95);
        isStorm.add(96);
        isStorm.add(97);
        isStorm.add(98);
        // Codes 96 and 99 also appear in the hail list, so one phenomenon can report both storm
        // and hail.
        isStorm.add(99);

        isHail = new ArrayList<>();
        isHail.add(27);
        isHail.add(89);
        isHail.add(90);
        isHail.add(99);
        isHail.add(96);

        isFog = new ArrayList<>();
        isFog.add(5);
        isFog.add(10);
        isFog.add(11);
        isFog.add(12);
        isFog.add(28);
        isFog.add(40);
        isFog.add(41);
        isFog.add(42);
        isFog.add(43);
        isFog.add(44);
        isFog.add(45);
        isFog.add(46);
        isFog.add(47);
        isFog.add(48);
        isFog.add(49);
    }


    /**
     * Returns if selected weather condition is known by privara to cause storm warning
     * @param phenomenon weather condition code
     * @return if phenomenon is storm
     */
    public static boolean getIsStormForPhenomenon(int phenomenon) {

        // contains autoboxes the int and compares with equals, so value matching works.
        if(isStorm.contains(phenomenon)) {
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

        if(isFog.contains(phenomenon)) {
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

        if(isHail.contains(phenomenon)) {
            return true;
        } else {
            return false;
        }
    }
}
