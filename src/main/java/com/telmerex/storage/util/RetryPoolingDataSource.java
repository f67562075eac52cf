/*
 * Pooling data source that retries a failed connection acquisition with exponential backoff.
 * getConnection starts at attempt 0 and calls itself recursively, sleeping 2^attempt seconds
 * between tries. When the capped attempt count is used up, it passes the last exception to the
 * caller.
 */
package com.telmerex.storage.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbcp.SQLNestedException;
import org.apache.commons.pool.ObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryPoolingDataSource extends PoolingDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(RetryPoolingDataSource.class);
    private static final int MAX_ACQUIRE_RETRY_ATTEMPTS = 5;

    private int acquireRetryAttempts;

    public RetryPoolingDataSource(ObjectPool pool) {
        this(pool, 1);
    }

    public RetryPoolingDataSource(ObjectPool pool, int acquireRetryAttempts) {
        super(pool);
        // Caps the attempts at 5, so a configured 8 becomes 5, while 0 or less still allows the
        // first try.
        this.acquireRetryAttempts = acquireRetryAttempts < MAX_ACQUIRE_RETRY_ATTEMPTS ? acquireRetryAttempts : MAX_ACQUIRE_RETRY_ATTEMPTS;
    }

	/**
	 * Always throws, so no parent logger is exposed.
	 */
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    	throw new SQLFeatureNotSupportedException("getParentLogger not supported");
	}

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(0);
    }

    private void sleep(int attempt) throws InterruptedException {
        int seconds = (int) Math.pow(2.0, attempt); // exponential backoff: 2^attempt seconds
        LOG.info("Sleeping before retry. Attempt:{} Seconds:{}", attempt, seconds);
        Thread.sleep(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
    }

    private Connection getConnection(int attempt) throws SQLException {
        try {
            LOG.trace("Trying to get connection. Attempt:{}", attempt);
            return super.getConnection();
        } catch (SQLNestedException e) {
            throw e;
        } catch (SQLException e) {
            // With 3 attempts, tries 0, 1 and 2 run, with 1 s of sleep after the first and 2 s
            // after the second. At the cap of 5 the waits total 1+2+4+8 = 15 s.
            if (attempt < acquireRetryAttempts - 1) {
                try {
                    sleep(attempt);
                } catch (InterruptedException e1) {
                    LOG.error("Interrupted. Giving up. Attempt:{}", attempt);
                    Thread.currentThread().interrupt(); // otherwise Thread.currentThread().isInterrupted() still returns false
                    throw e;
                }
                return getConnection(attempt + 1);
            }

            LOG.error("Passing exception to the caller. Attempt:{} Message:{}", attempt, e.getMessage());
            throw e;
        }
    }
}
