/*
 * Tracks references and the calibration phase in kCount. Each findReference sets kCount to 2 on a
 * match within three minutes and decrements it otherwise. So isWaitCalK holds on matches and the
 * first miss after them, and isCalK exactly on the second miss. References come time-stamped in a
 * sorted list or as one index-based entry; call findReference before getRefValue and the phase
 * checks.
 */
package com.velraria.comm.DGMS.algorithm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ReferenceManager {

    /**
     * Last matched reference; a miss leaves it in place, so it is still available when isCalK
     * turns true.
     */
    private Reference curReference = null;

    private Reference mCurrentReference = null;

    /**
     * Starts at -1 so no phase is active before the first match; misses keep lowering it.
     */
    private int kCount = -1;

    private List<Reference> refList = new ArrayList<Reference>();

    public Reference getRefValue() {
        return curReference;
    }

    public void addCurrentReference(double rfvalue, int index){
        this.mCurrentReference = new Reference(rfvalue,index);
    }
    
    /**
     * A reference at an already stored millisecond is ignored, keeping the first value; the list
     * is then re-sorted oldest first.
     */
    public void addReference(double rfvalue, Date rfdate) {
        Reference rf = new Reference(rfvalue, rfdate);
        if (isExist(rf)) {

        } else {
            refList.add(rf);
        }
        Collections.sort(refList, new Comparator<Reference>() {
            @Override
            public int compare(Reference o1, Reference o2) {
                if (o1.getTime().after(o2.getTime())) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    private boolean isExist(Reference rf) {
        boolean iscontained = false;
        for (Reference r : refList) {
            if (r.getTime().getTime() == rf.getTime().getTime()) {
                iscontained = true;
                break;
            }

        }

        return iscontained;
    }

    public boolean isCalK() {
        return kCount == 0;
    }

    public boolean isWaitCalK() {
        return ((kCount ==2) || kCount == 1);
    }

    public static void main(String[] args) {
        ReferenceManager rm = new ReferenceManager();

        Date date1 = stringToDate("2015/12/30 16:00:00");
        Date date2 = stringToDate("2015/12/30 14:00:00");
        Date date4 = stringToDate("2015/12/30 15:00:00");

        rm.addReference(3.0, date1);
        rm.addReference(1.0, date2);
        rm.addReference(2.0, date4);

        Date date5 = stringToDate("2015/12/30 14:01:00");

        Reference rff = rm.findReference(date5);
        if (rff != null) {
            System.out.println(rff.getValue());
        } else {
            System.out.println("not");
        }
    }

    public Reference findReference(Date currentTime) {
        boolean iscontained = false;
        for (Reference r : refList) {
            long cu = currentTime.getTime() - r.getTime().getTime();
            // 按整分钟计算时间差
            double min = cu / 60000L;
            // Whole minutes, truncated: 179,999 ms counts as 2. A reference less than a full
            // minute old, or in the future, is a miss and ends the search.
            if (min > 0) {
                if (min <= 3) {
                    kCount = 2;
                    iscontained = true;
                    curReference = r;
                    return curReference;
                }
            } else {
                kCount --;
                return null;
            }
        }
        // Reached when the list is empty or every reference is over three minutes old.
        if (!iscontained) {
            kCount --;
            return null;
        }
        return null;
    }
    /**
     * Each index step counts as three minutes, so the reference's own index and the next match,
     * whereas the date version treats zero minutes as a miss. Needs addCurrentReference first.
     */
    public Reference  findReference(int currentIndex){
    	double num = currentIndex - mCurrentReference.getIndex();
    	double min = num * 3;
    	if (min < 0) {
            kCount --;
            return null;
        }
        if (min <= 3) {
        	kCount = 2;
        	curReference = mCurrentReference;
            return curReference;
        }
        kCount --;
    	return null;
    }
    

    /**
     * Parses the slash-separated pattern; on bad input prints the stack trace and returns null.
     */
    public static Date stringToDate(String dateStr) {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = null;
        try {
            date = df.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
