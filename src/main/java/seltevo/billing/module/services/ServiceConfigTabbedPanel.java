package seltevo.billing.module.services;

import seltevo.billing.module.common.BGPanel;

/** Base of the tabbed panels of a service's settings; tables inside get the common menu. */
public class ServiceConfigTabbedPanel extends BGPanel
{
}
