/*
 * Stand-in for the Xposed framework's XC_MethodHook (compile-only): the callbacks a hook gets
 * around the hooked method, and the parameters they see.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {}

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {}

    public static final class MethodHookParam {
        public final Member method;
        public final Object thisObject;
        public final Object[] args;
        private Object result;
        boolean returnEarly;

        MethodHookParam(Member method, Object thisObject, Object[] args) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
        }

        public Object getResult() {
            return result;
        }

        /** Set in beforeHookedMethod, the original method is skipped and this is returned. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
