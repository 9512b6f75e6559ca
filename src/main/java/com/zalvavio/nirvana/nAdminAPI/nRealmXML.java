/*
 * Abstract base for realm import and export, holding the realm node, the parameters and optional
 * name filters for channels, queues and data groups. Each filter is built once from its parameter
 * string, and a null string leaves that filter null. Messages go through one static logger shared
 * by all instances.
 */
package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

abstract class nRealmXML
{
    protected static final fLogging logger;
    protected nRealmNode node;
    protected ImportExportParametersBuilder parameters;
    protected Filter channelfilter;
    protected Filter queuefilter;
    protected Filter datagroupfilter;
    
    protected nRealmXML(final nRealmNode node, final ImportExportParametersBuilder parameters) {
        this.node = node;
        this.parameters = parameters;
        this.channelfilter = this.createFilter(parameters.getChannelfilter());
        this.queuefilter = this.createFilter(parameters.getQueuefilter());
        this.datagroupfilter = this.createFilter(parameters.getDatagroupfilter());
    }
    
    protected void log(final String message) {
        nRealmXML.logger.log(message);
    }
    
    /**
     * A null field means no filter was given, so a caller must test for null before calling
     * matches.
     */
    private Filter createFilter(final String param) {
        Filter result = null;
        if (param != null) {
            result = new Filter(param);
        }
        return result;
    }
    
    static {
        logger = fLoggingFactory.getLogger(nRealmXML.class.getName());
    }
    
    protected static final class Filter
    {
        final String myFilterValue;
        
        // builds a regex alternation from a comma separated list, also matching each name with a leading "/"
        Filter(final String incoming) {
            // Example: "a,/b" gives "a|/a|/b"; "a" gets a slashed copy, "/b" does not. Names go
            // into the regex unescaped, so "." or "*" act as regex syntax, and spaces after commas
            // are kept.
            final String[] incomingSplit = incoming.split(",");
            final StringBuilder filterValue = new StringBuilder();
            int counter = 0;
            for (final String input : incomingSplit) {
                filterValue.append(input);
                if (!input.startsWith("/")) {
                    filterValue.append("|").append("/" + input);
                }
                if (counter < incomingSplit.length - 1) {
                    filterValue.append("|");
                }
                ++counter;
            }
            this.myFilterValue = filterValue.toString();
        }
        
        public boolean matches(final String str) {
            // String.matches needs the whole string to match one alternative; "a" matches "/a" but
            // not "/a/b".
            return str.matches(this.myFilterValue);
        }
    }
}
