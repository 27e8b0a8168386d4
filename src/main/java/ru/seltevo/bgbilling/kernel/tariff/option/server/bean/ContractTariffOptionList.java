package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;

/**
 * Ids of the tariff options a contract has at one moment; passed to the tariff trees as
 * "tariffOptions".
 */
public class ContractTariffOptionList extends ArrayList<Integer> {
}
