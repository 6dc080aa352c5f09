/**
 * 精灵禁用器
 * 用于禁用 Sprite3 的可见性和循环状态
 */
public final class JClosure {

    private Sprite3 first;
    private Sprite3 second;

    public JClosure(Sprite3 first, Sprite3 second) {
        this.first = first;
        this.second = second;
    }

    /**
     * 禁用精灵
     */
    public final void reset() {
        // Both sprites are disabled and get timeout -1; only the second, which may be null, also
        // stops looping.
        first.disabled = true;
        first.timeout = -1L;
        if(second != null) {
            second.disabled = true;
            second.looping = false;
            second.timeout = -1L;
        }
    }
}
