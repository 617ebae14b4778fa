/*
 * Date range held in two atomic references; it is valid only when both ends are set and the start
 * is not after the end.
 */
package gov.pelvovio.everview.netcdfsd.constraints;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class DateRangeConstraint implements SubsetConstraint {

	private AtomicReference<Date> m_End;

	private AtomicReference<Date> m_Start;

	public DateRangeConstraint() {
		super();
		init();
	}

	public Date getEnd() {
		return m_End.get();
	}

	public Date getStart() {
		return m_Start.get();
	}

	/**
	 * Replaces both references, so calling this again discards any dates already set.
	 */
	public void init() {
		m_Start = new AtomicReference<Date>();
		m_End = new AtomicReference<Date>();
	}

	@Override
	public boolean isValid() {
		if(m_Start.get() == null || m_End.get() == null) {
			return false;
		} else if(m_Start.get().before(m_End.get()) || m_Start.get().equals(m_End.get())) {
			return true;
		}
		return false;
	}

	public void setEnd(final Date p_End) {
		m_End.set(p_End);		
	}

	public void setStart(final Date p_Start) {
		m_Start.set(p_Start);		
	}

}
