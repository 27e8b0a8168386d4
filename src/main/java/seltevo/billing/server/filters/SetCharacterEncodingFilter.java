package seltevo.billing.server.filters;

/**
 * Sets the init parameter "encoding" on requests that carry no character encoding (Tomcat's own
 * filter of that name).
 */
public class SetCharacterEncodingFilter extends org.apache.catalina.filters.SetCharacterEncodingFilter
{
}
