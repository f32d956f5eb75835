package org.dalverio.urlshortener;

/**
 * Constants shared by the app's activities, services and helpers.
 */
public interface ActionHandler {

    // The service domains that links are shortened with
    String[] serviceDomains = {"0cn.de", "1georg.de", "arg.lu"};

    // Domains whose links are already short
    String[] shortenerDomains = {"0cn.de", "1georg.de", "arg.lu", "bit.ly", "goo.gl", "tinyurl.com", "t.co", "is.gd", "ow.ly"};

    // initialInstallVersion before it is first set
    String defaultInstallVersion = null;
}
