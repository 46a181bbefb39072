package com.galnovex.f4.mvc.aop;

import org.javalite.activejdbc.Model;
import org.javalite.activejdbc.annotations.DbName;
import org.javalite.activejdbc.annotations.Table;

/**
 * The models the aspects' init registers (listed in activejdbc_models.properties, as ActiveJDBC's
 * instrumentation would write it; Registry refuses a name without models): the test table under
 * the default name, and under the name TransactionManagerAroundTest gives
 * TransactionManagerAround4StartLoad.
 */
@Table(TxnItem.TABLE)
public class TxnItem extends Model {

	public static final String TABLE = "mvc_txn_item";

	@DbName("mvc_load")
	@Table(TABLE)
	public static class Load extends Model {
	}
}
