// Stand-in for the app's business backend: the merchant money side (listings, payment methods,
// orders, balances, ledger, VIP, deposits, withdrawals, transfers). The MONEY worker fills it in.
package backend;

final class MerchantRoutes {
    static void register(EscrowBackend b) {}
}
