/*
 * Base for service classes: on construction it keeps the shared Session and registers each error
 * code string with the exception class it maps to. Registration holds the session's lock, the same
 * lock AccountService's constructor takes for its own registrations, so services built at once on
 * one session don't interleave them.
 */
package eu.welvador.api.services;

public abstract class AbstractService {

	/**
	 * Shared with subclasses, which send every request through it.
	 */
	protected final Session session;

	protected AbstractService(Session session) {
		this.session = session;

		synchronized (session) {
			session.getErrors().register("internal_service", InternalServiceException.class);
			session.getErrors().register("authorization", AuthorizationException.class);
			session.getErrors().register("application_authorization", ApplicationAuthorizationException.class);
			session.getErrors().register("account_authorization", AccountAuthorizationException.class);
			session.getErrors().register("authentication", AuthenticationException.class);
			session.getErrors().register("application_authentication", ApplicationAuthenticationException.class);
			session.getErrors().register("account_authentication", AccountAuthenticationException.class);
			session.getErrors().register("invalid_argument", InvalidArgumentException.class);
			session.getErrors().register("invalid_product_price", InvalidProductPriceException.class);
			session.getErrors().register("unknown_partner", UnknownPartnerException.class);
			session.getErrors().register("unknown_account", UnknownAccountException.class);
			session.getErrors().register("unknown_product", UnknownProductException.class);
			session.getErrors().register("invalid_operation", InvalidOperationException.class);
			session.getErrors().register("unavailable_account", UnavailableAccountException.class);
			session.getErrors().register("insufficient_funds", InsufficientFundsException.class);
			session.getErrors().register("non_cancellable_purchase", NonCancellablePurchaseException.class);
		}
	}

}
