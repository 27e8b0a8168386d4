package seltevo.billing.module.services;

import seltevo.billing.module.common.BGPanel;

/** Panel of service settings shown in the settings tab; this client has no service settings. */
public class ServiceConfigModule extends BGPanel
{
}
