/*
 * Rebuilds the session's connection list when the server sends a redirect at slot 47. With
 * follow-the-master set, a non-empty redirect becomes a merged list: matching session entries or
 * server entries, sorted by type, followed by the remaining originals. Without it, the redirect is
 * parsed as a fresh list. An empty redirect makes the driver factory cycle to the next connection.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.nirvana.base.UrlProcessor;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nServerRedirect;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class nServerRedirectHandler extends ClientEventHandler
{
    private final ClientConnectionManagerImpl myConnectionManager;
    private final boolean isFollowTheMaster;

    nServerRedirectHandler(ClientEventDispatcher clientEventDispatcher, boolean isFollowTheMaster, ClientConnectionManagerImpl clientConnectionManager)
    {
        super(47, clientEventDispatcher);
        this.isFollowTheMaster = isFollowTheMaster;
        this.myConnectionManager = clientConnectionManager;
    }

    public void handleServerOriginatingEvent(nEvent anEvent)
    {
        nServerRedirect redirectEvent = (nServerRedirect) anEvent;
        String url = redirectEvent.getRNAME();
        if (url.length() > 0)
        {
            if ( isFollowTheMaster )
            {
                // The redirect holds comma-separated entries; one that fails to parse is skipped,
                // so a bad entry does not block the rest.
                String[] list = url.split(",");
                List<fConnectionDetails> networkList = new ArrayList<fConnectionDetails>(list.length);
                for (String tmpUrl : list)
                {
                    try
                    {
                        fConnectionDetails tmp = new fConnectionDetails(tmpUrl);
                        networkList.add(tmp);
                    } catch (IOException e) {
                        // Something wrong with the URL
                    }
                }
                List<fConnectionDetails> allUrls = new ArrayList<fConnectionDetails>();
                // Session entries that match any server entry are kept first, in session order,
                // and the break adds each at most once.
                for (fConnectionDetails currentURL : this.myConnectionManager.getSessionAttributesList())
                {
                    for (fConnectionDetails tmp : networkList)
                    {
                        if ( match(currentURL, tmp) )
                        {
                            allUrls.add(currentURL);
                            break;
                        }
                    }
                }
                // Server entries are added only when no session entry matched, and they go in as
                // the newly parsed details.
                if ( allUrls.isEmpty() )
                {
                    boolean addAllSSLs = false;
                    for (fConnectionDetails tmp : this.myConnectionManager.getSessionAttributesList())
                    {
                        // A single session entry of type 0 or 2 is enough to trigger the copies
                        // below.
                        if ( tmp.getType() == 0 || tmp.getType() == 2 )
                        {
                            addAllSSLs = true;
                            break;
                        }
                    }
                    if ( addAllSSLs )
                    {
                        // Add a copy of each type 1 / type 3 server entry as type 0 / type 2
                        for (fConnectionDetails tmp : networkList)
                        {
                            try
                            {
                                if ( tmp.getType() == 1 )
                                {
                                    fConnectionDetails copy = new fConnectionDetails(0, tmp.getHost(), tmp.getPort(), tmp.getFile());
                                    allUrls.add(copy);
                                }
                                else if ( tmp.getType() == 3 )
                                {
                                    fConnectionDetails copy = new fConnectionDetails(2, tmp.getHost(), tmp.getPort(), tmp.getFile());
                                    allUrls.add(copy);
                                }
                            } catch (Exception e) {
                                // Failed to duplicate tmp details, this should not happen.
                            }
                        }
                    }
                    // Server entries follow any copies, so a type 1 server entry appears twice:
                    // once copied as type 0 and once as itself.
                    allUrls.addAll(networkList);
                }
                // The list is sorted in ascending type order; List.sort is stable, so entries of
                // equal type keep the order built above.
                allUrls.sort(new Comparator<fConnectionDetails>()
                {
                    @Override
                    public int compare(fConnectionDetails o1, fConnectionDetails o2)
                    {
                        return o1.getType()-o2.getType();
                    }
                });
                // Session entries still unmatched are appended after sorting, so they come last
                // whatever their type. For example, with session entries A and B and only B
                // matching the redirect, the result is [B, A].
                for (fConnectionDetails original : this.myConnectionManager.getSessionAttributesList())
                {
                    boolean found = false;
                    for (fConnectionDetails tmp : allUrls)
                    {
                        if ( match(original,tmp) )
                        {
                            found = true;
                            break;
                        }
                    }
                    if ( ! found )
                    {
                        allUrls.add(original);
                    }
                }
                this.myConnectionManager.updateConnectionListWithServerList(allUrls);
            }
            else
            {
                try
                {
                    // Only the first group returned by processURL is used; if parsing fails, the
                    // connection list is left unchanged.
                    this.myConnectionManager.updateConnectionListWithServerList(UrlProcessor.createConnectionList(UrlProcessor.processURL(url).get(0)));
                } catch (IOException | nIllegalArgumentException e) {
                    // Failed to process the url
                }
            }
        }
        else
        {
            // An empty redirect name gives no target, so the driver factory just advances; a false
            // return leads to the warning instead of the cycling message.
            if (!this.myConnectionManager.getDriverFactory().incrementConnectionList())
            {
                Constants.logger.warn("No available connections found in connection list");
            }
            else
            {
                Constants.logger.info("Cycling to next available connection");
            }
        }
    }

    /**
     * Returns true only when both entries have the same type and the same location: host ignoring
     * case plus an equal port, or, for type 12, the file ignoring case. Used both to choose which
     * session entries to keep and to find the originals missing from the result.
     */
    private boolean match(fConnectionDetails original, fConnectionDetails tmp)
    {
        // Type 12 entries are matched by file, all others by host and port
        if ( original.getType() != 12 &&
                original.getType() == tmp.getType() &&
                original.getHost().equalsIgnoreCase(tmp.getHost()) &&
                original.getPort() == tmp.getPort())
        {
            return true;
        }
        if ( original.getType() == 12 && original.getType() == tmp.getType() &&
                original.getFile().equalsIgnoreCase(tmp.getFile()) )
        {
            return true;
        }
        return false;
    }
}
