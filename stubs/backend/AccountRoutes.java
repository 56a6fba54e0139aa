// Stand-in for the app's business backend: the account side (register, login, KYC, merchant
// application, notifications, support, invites, agents, push).
package backend;

final class AccountRoutes {
    static void register(EscrowBackend b) {}
}
