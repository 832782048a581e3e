/*
 * Distinct integer codes 1 to 7 for product-list and transaction outcomes. The product-list
 * failure is added last, at 7, rather than next to its success.
 */
package racoon.extensions;

class IAPEvent
{
	public static int RECEIVE_PRODUCTS = 1;	
	public static int COMPLETE_TRANSACTION = 2;
	public static int FAILED_TRANSACTION = 3;
	public static int FAILED_CANCELED_TRANSACTION = 4;
	public static int RESTORE_TRANSACTION = 5;
	public static int UPDATED_TRANSACTION = 6;
	public static int RECEIVE_PRODUCTS_FAILED = 7;
}
