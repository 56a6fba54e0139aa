// Stand-in for the app's business backend: one registered user of the backend.
package backend;

public final class Account {
    public long id;
    public String email, phone, password, payword;
    public String publicUid;
    public String inviteCode;
    public String name;
    public boolean merchant;
    public boolean generalAgent;
    public Long referrerId;
    /** Second factor: the login answers 1021 while any of these is on. */
    public boolean emailFactor, googleFactor, phoneFactor;
    public String createdAt;
}
