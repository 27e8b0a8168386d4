package seltevo.billing.server.processor;

/**
 * Login limit checker of a module, held by RadiusSetup; the dial-up processor builds it.
 */
public class LC_LimitChecker
{
}
