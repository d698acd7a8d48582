/*
 * The three organization kinds that OrgTypeItem's text is resolved against.
 */
package com.ixlatra.common;

/** The kind of organization a device belongs to, as the service config names it. */
public enum OrgType {
    CONSUMER, BUSINESS, ENTERPRISE
}
