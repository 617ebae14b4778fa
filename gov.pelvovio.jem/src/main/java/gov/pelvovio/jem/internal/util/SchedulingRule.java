package gov.pelvovio.jem.internal.util;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.MoreObjects;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A job scheduling rule keyed by any object: jobs whose rules have equal keys never run at the same
 * time, so for example all jobs reading one file path (SchedulingRule.of(path)) run one after the
 * other.
 */
public final class SchedulingRule implements ISchedulingRule {

    public static SchedulingRule of(Object p_Key) {
        return new SchedulingRule(p_Key);
    }

    private final Object m_Key;

    private SchedulingRule(Object p_Key) {
        m_Key = checkNotNull(p_Key, "Key cannot be null.");
    }

    public Object getKey() {
        return m_Key;
    }

    @Override
    public boolean contains(ISchedulingRule p_Rule) {
        return isConflicting(p_Rule);
    }

    @Override
    public boolean isConflicting(ISchedulingRule p_Rule) {
        if (p_Rule == this) {
            return true;
        }
        return p_Rule instanceof SchedulingRule && m_Key.equals(((SchedulingRule) p_Rule).m_Key);
    }

    @Override
    public boolean equals(Object p_Obj) {
        return p_Obj instanceof SchedulingRule && m_Key.equals(((SchedulingRule) p_Obj).m_Key);
    }

    @Override
    public int hashCode() {
        return m_Key.hashCode();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("key", m_Key).toString();
    }
}
