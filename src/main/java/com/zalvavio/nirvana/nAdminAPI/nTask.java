/*
 * Reads a scheduler fMetaTask once at construction and splits its parameter list into a task name,
 * a function and a parameter string exposed through getters.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.scheduler.parser.fMetaTask;

import java.util.Queue;

public class nTask
{
    private fMetaTask metaTask;
    private boolean isCalendar;

    public String getTask()
    {
        return task;
    }

    public boolean isCalendar()
    {
        return isCalendar;
    }

    private String taskFunction = null;
    private String task = null;
    private String parameter = null;

    public String getTaskFunction()
    {
        return taskFunction;
    }

    public String getTaskParameter()
    {
        return parameter;
    }

    protected nTask(fMetaTask aTask, boolean aCalendar)
    {
        metaTask = aTask;
        isCalendar = aCalendar;
        setTaskParameters();
    }

    private void setTaskParameters()
    {
        String[] params = getParameters();
        // With two entries, they are the function and the parameter. With three or more, the
        // second and first join as "second.first", so ["run","Cls","x"] gives "Cls.run" and "x".
        // Entries from the third on join with commas, so ["run","Cls","a","b"] gives "a,b".
        // Otherwise only the first entry is used and the parameter stays null.
        if (params.length == 2) {
            task = metaTask.getName();
            taskFunction = params[0];
            parameter = params[1];
        } else if (params.length == 3) {
            task = metaTask.getName();
            taskFunction = params[1] + "." + params[0];
            parameter = params[2];
        } else if (params.length > 3) {
            task = metaTask.getName();
            taskFunction = params[1] + "." + params[0];
            for (int i = 2; i < params.length; i++) {
                if (parameter == null) {
                    parameter = params[i];
                } else {
                    parameter = parameter + "," + params[i];
                }
            }
        } else {
            task = metaTask.getName();
            taskFunction = params[0];
        }
    }

    private String[] getParameters()
    {
        // Polling removes entries from the returned queue; a null entry leaves its slot null.
        Queue inputParams = metaTask.getParameters(null);
        int size = inputParams.size();
        String[] retvals = new String[size];
        for (int i = 0; i < size; i++) {
            String z = (String) inputParams.poll();
            if (z != null) {
                retvals[i] = z;
            }
        }
        return retvals;
    }
}
