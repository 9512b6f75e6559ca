/*
 * Wraps a scheduler fMetaTrigger as an admin-side description of a trigger. The constructor copies
 * the trigger's Then and Else tasks into nTask objects. It then reads the parameter list once
 * through getParameters. For a non-calendar trigger it builds a condition string; for a calendar
 * trigger it decodes the schedule into a type, minutes, hour, day, month and a weekday bit set.
 * After construction the getters only read these fields, while the protected day setters edit the
 * same bit set.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;
import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.util.BitSet;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * An information structure for trigger information
 */
public class nTrigger
{
    /* Calendar Types */
    public static final int NON_CALENDAR = -1;
    /**
     * Calendar type codes double as indexes into typeStrings, so getName maps HOURLY (0) to
     * "Hourly" and YEARLY (4) to "Yearly".
     */
    public static final int HOURLY = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;
    public static final int YEARLY = 4;

    /* Calendar Parameter Strings */
    private static final String sHOURLY = "Hourly";
    private static final String sDAILY = "Daily";
    private static final String sWEEKLY = "Weekly";
    private static final String sMONTHLY = "Monthly";
    private static final String sYEARLY = "Yearly";
    private static final String[] typeStrings =
    {sHOURLY, sDAILY, sWEEKLY, sMONTHLY, sYEARLY};

    /* Weekday Array Indexes */
    private static final int SUNDAY = 0;
    private static final int MONDAY = 1;
    private static final int TUESDAY = 2;
    private static final int WEDNESDAY = 3;
    private static final int THURSDAY = 4;
    private static final int FRIDAY = 5;
    private static final int SATURDAY = 6;
    /* Weekday Parameter Strings */
    private static final String sSUNDAY = "Su";
    private static final String sMONDAY = "Mo";
    private static final String sTUESDAY = "Tu";
    private static final String sWEDNESDAY = "We";
    private static final String sTHURSDAY = "Th";
    private static final String sFRIDAY = "Fr";
    private static final String sSATURDAY = "Sa";
    /**
     * Abbreviations are ordered so each index equals its weekday constant, which lets dayIndexOf
     * return a bit position directly, e.g. "We" gives 3.
     */
    private static final String[] dayStrings =
    {sSUNDAY, sMONDAY, sTUESDAY, sWEDNESDAY, sTHURSDAY, sFRIDAY, sSATURDAY};
    /**
     * Maps each weekday index to its bit in myWeekdayBitSet; the mapping is the identity, so bit 0
     * is Sunday and bit 6 is Saturday.
     */
    private static final int[] dayBits =
    {SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY};

    private fMetaTrigger metaTrigger;
    /**
     * Filled once in the constructor with nTask wrappers of the Then tasks; getTasks returns this
     * same Vector, not a copy.
     */
    private Vector myTasks = new Vector();
    private Vector myElseTasks = new Vector();

    /**
     * The calendar fields keep these defaults unless setCalendarParameters overwrites them; an
     * hourly schedule, for example, leaves myHour as "xx" and myMonth as "All".
     */
    private int myType = NON_CALENDAR;
    private String myMinutes = null;
    private String myHour = "xx";
    private String myDay = null;
    private String myMonth = "All";
    private String myCondition = null;
    /**
     * Created only in setCalendarParameters, so it stays null for non-calendar triggers.
     */
    protected BitSet myWeekdayBitSet;

    public boolean isCalendar()
    {
        return metaTrigger.isCalendar();
    }

    public String getName()
    {
        try
        {
            if (isCalendar())
            {
                // If a calendar trigger's name matched none of the known schedules, myType stays
                // NON_CALENDAR, typeStrings[-1] throws, and the catch returns "Unknown".
                return typeStrings[myType];
            }
            else
            {
                return metaTrigger.getName();
            }
        }
        catch (Exception ex)
        {
            return "Unknown";
        }
    }

    public String getCondition()
    {
        return myCondition;
    }

    /**
     * Get the tasks associated with this trigger.
     * 
     * @return Returns a Vector of nTasks
     */
    public Vector getTasks()
    {
        return this.myTasks;
    }

    /**
     * Get the "Else" tasks associated with this trigger.
     * 
     * @return Returns a Vector of nTasks
     */
    public Vector getElseTasks()
    {
        return this.myElseTasks;
    }

    /**
     * Return an array of the parameters of the trigger as a String array.
     * 
     * @return The parameters of the trigger
     */
    public String[] getParameters()
    {
        int size = 0;
        String[] parms = null;

        try
        {
            // Each poll removes one entry, so the loop copies the queue's contents into the array
            // in order; if this call throws, parms is still null and null is returned.
            Queue params = metaTrigger.getParameters(null);
            size = params.size();
            parms = new String[size];

            for (int i = 0; i < size; i++)
            {
                parms[i] = (String) params.poll();
            }
        }
        catch (Exception ex)
        {
            // Do nothing. Can't get parameters. Return null
        }

        return parms;
    }

    public String getHour()
    {
        return myHour;
    }

    public String getMinutes()
    {
        return myMinutes;
    }

    public String getDay()
    {
        return myDay;
    }

    public String getMonth()
    {
        return myMonth;
    }

    public int getType()
    {
        return myType;
    }

    public boolean onMonday()
    {
        return myWeekdayBitSet.get(MONDAY);
    }

    public boolean onTuesday()
    {
        return myWeekdayBitSet.get(TUESDAY);
    }

    public boolean onWednesday()
    {
        return myWeekdayBitSet.get(WEDNESDAY);
    }

    public boolean onThursday()
    {
        return myWeekdayBitSet.get(THURSDAY);
    }

    public boolean onFriday()
    {
        return myWeekdayBitSet.get(FRIDAY);
    }

    public boolean onSaturday()
    {
        return myWeekdayBitSet.get(SATURDAY);
    }

    public boolean onSunday()
    {
        return myWeekdayBitSet.get(SUNDAY);
    }

    protected void setMonday(boolean val)
    {
        set(MONDAY, val);
    }

    protected void setTuesday(boolean val)
    {
        set(TUESDAY, val);
    }

    protected void setWednesday(boolean val)
    {
        set(WEDNESDAY, val);
    }

    protected void setThursday(boolean val)
    {
        set(THURSDAY, val);
    }

    protected void setFriday(boolean val)
    {
        set(FRIDAY, val);
    }

    protected void setSaturday(boolean val)
    {
        set(SATURDAY, val);
    }

    protected void setSunday(boolean val)
    {
        set(SUNDAY, val);
    }

    /**
     * Callers pass an index from 0 (Sunday) to 6 (Saturday), and myWeekdayBitSet must already
     * exist, which holds only for calendar triggers.
     */
    protected void set(int bit, boolean val)
    {
        if (val)
        {
            myWeekdayBitSet.set(bit);
        }
        else
        {
            myWeekdayBitSet.clear(bit);
        }
    }

    protected nTrigger(fMetaTrigger trigger)
    {
        this.metaTrigger = trigger;

        // First we copy the "Then" tasks
        Vector tasks = this.metaTrigger.getTasks();
        for (int i = 0; i < tasks.size(); i++)
        {
            fMetaTask task = (fMetaTask) tasks.elementAt(i);
            nTask dummy = new nTask(task, this.metaTrigger.isCalendar());
            this.myTasks.add(dummy);
        }

        // Next we add "Else" tasks
        tasks = this.metaTrigger.getElseTasks();
        for (int i = 0; i < tasks.size(); i++)
        {
            fMetaTask task = (fMetaTask) tasks.elementAt(i);
            nTask dummy = new nTask(task, this.metaTrigger.isCalendar());
            this.myElseTasks.add(dummy);
        }

        // Only one decoder runs, chosen by the meta trigger's calendar flag, so calendar triggers
        // keep myCondition null.
        if (this.isCalendar())
            setCalendarParameters();
        else
            setTriggerParameters();
    }

    private void setTriggerParameters()
    {
        String[] parms = getParameters();
        myType = NON_CALENDAR;
        // Two or three parameters are joined in order with spaces, e.g. {"a","b","c"} gives "a b
        // c".
        if (parms.length == 2)
        {
            myCondition = parms[0] + " " + parms[1];
        }
        else if (parms.length == 3)
        {
            myCondition = parms[0] + " " + parms[1] + " " + parms[2];
        }
        else if (parms.length == 4)
        {
            // With four parameters, the fourth is joined to the first with a dot, e.g.
            // {"p","q","r","s"} gives "p.s q r"; any other count leaves myCondition null.
            myCondition = parms[0] + "." + parms[3] + " " + parms[1] + " " + parms[2];
        }
    }

    private void setCalendarParameters()
    {
        myWeekdayBitSet = new BitSet();
        String[] parms = getParameters();
        // The meta trigger's name picks the calendar kind; for DayOfWeek the parameter count then
        // separates hourly (minutes), daily (minutes, hour) and weekly (minutes, hour, day list).
        if (metaTrigger.getName().equals("DayOfWeek"))
        {
            if (parms.length == 1)
            {
                // Means its hourly
                myType = HOURLY;
                // Hourly and daily schedules run on every day, so all seven weekday bits are set.
                myMinutes = parms[0];
                // Now add all the days
                for (int i = 0; i < dayBits.length; i++)
                {
                    set(dayBits[i], true);
                }
            }
            else if (parms.length == 2)
            {
                // Means its daily
                myType = DAILY;
                myMinutes = parms[0];
                myHour = parms[1];
                // Now add all the days
                for (int i = 0; i < dayBits.length; i++)
                {
                    set(dayBits[i], true);
                }
            }
            else if (parms.length == 3)
            {
                // It's weekly
                int index = parms[2].indexOf(",");
                // The day list loses everything up to and including its first comma before
                // splitting, e.g. "x,Mo,Fr" becomes "Mo,Fr" and sets bits 1 and 5; with no comma,
                // indexOf gives -1 and the whole string is kept.
                myMinutes = parms[0];
                myHour = parms[1];
                myType = WEEKLY;
                parms[2] = parms[2].substring(index + 1);
                // Now we have a string of days

                StringTokenizer t = new StringTokenizer(parms[2], ",");
                while (t.hasMoreElements())
                {
                    String day = (String) t.nextElement();
                    int pos = dayIndexOf(day);
                    set(dayBits[pos], true);
                }

            }
        }
        else if (metaTrigger.getName().equals("DayOfMonth"))
        {
            // Monthly and yearly schedules read parameters by position (minutes, hour, day, and
            // month for yearly) and leave every weekday bit clear.
            myMinutes = parms[0];
            myHour = parms[1];
            myDay = parms[2];
            myType = MONTHLY;
        }
        else if (metaTrigger.getName().equals("DayOfYear"))
        {
            myMinutes = parms[0];
            myHour = parms[1];
            myDay = parms[2];
            myMonth = parms[3];
            myType = YEARLY;
        }
    }

    private int dayIndexOf(String day)
    {
        for (int i = 0; i < dayStrings.length; i++)
        {
            if (dayStrings[i].equals(day))
                return i;
        }
        return -1;
    }

}
