package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlProcessor {

    /**
     * Non-greedy, so each parenthesised group is captured on its own: "(a;b)(c)" yields "a;b" and
     * "c".
     */
    private static Pattern HS_PATTERN = Pattern.compile("\\((.*?)\\)");

    /**
     * Used to process an unprocessed url string
     * 
     * @param url
     *            the url to process
     * @return a list of connection groups and order within the groups this list will work for both
     *         Horizontally scaled (HS) or Failover (FO) urls This list should not be shuffled
     * @throws nIllegalArgumentException
     *             The url is not in the correct format or is null
     */
    public static List<List<String>> processURL(String url) throws nIllegalArgumentException {
        checkNull(url);
        List<String> hsGroups = preProcessHorizontalScalabilityURL(url);
        List<List<String>> finalList = new ArrayList<List<String>>();

        // With no parentheses the whole string is a single failover group.
        if (hsGroups.isEmpty()) {
            // this means it is a FO url
            finalList.add(processFailOverString(url));
        } else {
            // process each group
            isHSSyntaxValid(hsGroups, url);
            // Group order is kept. Shuffling happens only inside processFailOverString.
            for (String urlString : hsGroups) {
                finalList.add(processFailOverString(urlString));
            }
        }
        return finalList;
    }

    /**
     * Process a fail over string
     * 
     * @param urlString
     *            the url string to process
     * @return a flat list of urls from the string
     * @throws nIllegalArgumentException
     *             The url is not in the correct format or is null
     */
    private static List<String> processFailOverString(String urlString) throws nIllegalArgumentException {

        List<String> finalList = new ArrayList<String>();
        // Commas keep their order, while the ';' members inside one entry are shuffled. For
        // example, "a;b,c" gives [a,b,c] or [b,a,c]. An empty entry such as "a,,b" or "" throws.
        // String.split drops trailing empty strings, so "a," is accepted as [a].
        for (String urlStr : urlString.split(",")) {
            if (urlStr.isEmpty()) {
                throw new nIllegalArgumentException("Invalid url supplied : <null>");
            }
            List<String> list = new ArrayList<String>();
            // Split up the urls in each group
            Collections.addAll(list, urlStr.split(";"));
            if (!list.isEmpty()) {
                // shuffle and add to the final list
                Collections.shuffle(list);
                for (String finalString : list) {
                    // Trimming allows spaces around separators.
                    finalList.add(finalString.trim());
                }
            }
        }
        return finalList;
    }

    /**
     * Checks if the original url is in the correct form by comparing the number of ://
     * 
     * @param preProcessed
     *            the preprocessed url
     * @param originalStr
     *            the original url string
     * @throws nIllegalArgumentException
     *             if the url is in the incorrect form
     */
    private static void isHSSyntaxValid(List<String> preProcessed,
            String originalStr) throws nIllegalArgumentException {

        Pattern pattern = Pattern.compile("://");

        Matcher matcher = pattern.matcher(originalStr);
        int numberOfEndings = 0;
        // construct the number of occurences of "://" in the original string
        while (matcher.find()) {
            numberOfEndings++;
        }

        int removeEndingsFromPreProces = 0;

        for (String preProcessedString : preProcessed) {
            int removeEndings = 0;
            Matcher tempMatcher = pattern.matcher(preProcessedString);
            // find all endings
            while (tempMatcher.find()) {
                removeEndings++;
            }
            // removeAll - 1 as each string inside ( ) counts as a single group
            if (removeEndings > 1) {
                removeEndingsFromPreProces += (removeEndings - 1);
            }
        }
        if ((numberOfEndings - removeEndingsFromPreProces) != preProcessed.size()) {
            throw new nIllegalArgumentException("Invalid HS Syntax: "+originalStr);
        }
    }

    /**
     * Used to process an already processed array of urls. This method is used to maintain backwards compatibility
     * 
     * @param urls
     *            the array of url to process
     * @return a list of connection groups and order within the groups this list will work for both
     *         Horizontally scaled (HS) or Failover (FO) urls This list should not be shuffled
     * @throws nIllegalArgumentException
     *             The url is not in the correct format or is null
     */
    public static List<List<String>> preprocessURL(String[] urls) throws nIllegalArgumentException {
        // Each array entry is one element. A null or empty entry throws, an entry with two or more
        // groups throws, and an empty array throws at the isEmpty check.
        checkNull(urls);

        List<String> processedList = new ArrayList<String>();
        boolean containsHsURL = false;
        for (String url : urls) {
            if (url != null) {
                if (url.isEmpty()) {
                    throw new nIllegalArgumentException("Invalid url supplied : <Empty String>");
                }
                List<String> hsGroup = preProcessHorizontalScalabilityURL(url);
                if (!hsGroup.isEmpty()) {
                    containsHsURL = true;
                    if (hsGroup.size() > 1) {
                        throw new nIllegalArgumentException(
                                "Invalid url supplied : Cannot have more than a single group of connections per array entry");
                    }
                    // Any text outside the parentheses of this entry is dropped: "x(a;b)" keeps
                    // "a;b".
                    processedList.add(hsGroup.get(0).trim());
                } else {
                    processedList.add(url.trim());
                }
            } else {
                throw new nIllegalArgumentException("Invalid url supplied : <null>");
            }
        }
        if (processedList.isEmpty()) {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
        // If any entry has parentheses, every entry becomes its own group, including entries
        // without them.
        if (!containsHsURL) {
            // this is a FO url
            List<List<String>> finalList = new ArrayList<List<String>>();
            // Failover entries are kept as given: not split on ',' or ';' and not shuffled.
            finalList.add(processedList);
            return finalList;
        } else {
            List<List<String>> finalList = new ArrayList<List<String>>();
            for (String processsedString : processedList) {
                finalList.add(processFailOverString(processsedString.trim()));
            }
            return finalList;
        }
    }

    /**
     * Preprocess a horizontal scalability style url processed urls within HS groups are sperated by ';'
     * and every HS group is wrapped with () e.g. (nsp://locahost:9000;nsp://localhost:9001)
     * 
     * @param url
     *            the url to check
     * @return a list of all the HS groups
     */
    private static List<String> preProcessHorizontalScalabilityURL(String url) {
        Matcher m = HS_PATTERN.matcher(url);
        ArrayList<String> list = new ArrayList<String>();
        while (m.find()) {
            list.add(m.group(1));
        }
        return list;
    }

    private static void checkNull(Object urls) throws nIllegalArgumentException {
        if (urls == null) {
            throw new nIllegalArgumentException("Invalid url supplied : <null>");
        }
    }

    /**
     * One fConnectionDetails per url, in list order. The first IOException stops the loop.
     */
    public static List<fConnectionDetails> createConnectionList(List<String> urls) throws IOException {
        List<fConnectionDetails> ret = new ArrayList<fConnectionDetails>();
        for (String url : urls) {
            ret.add(new fConnectionDetails(url));
        }
        return ret;
    }

    /**
     * Returns the raw group texts. The connection list is built only to validate them and is then
     * discarded.
     */
    public static List<String> getConnectionGroupsFromUrl(String url) throws nIllegalArgumentException {
        List<String> preProcessed = preProcessHorizontalScalabilityURL(url);
        if (preProcessed.isEmpty()) {
            throw new nIllegalArgumentException("The specified URL is not a horizontal scalability URL: " + url);
        }
        try {
            createConnectionList(preProcessed);
        } catch (IOException e) {
            throw new nIllegalArgumentException("Invalid URL specified: " + url, e);
        }
        return preProcessed;
    }
}
