/*
 * Manages declared modules: each declaration becomes an ImplDeclaredService, which is scanned for
 * its declarations and given its own executor. Every change to the module list, and every start,
 * stop and remove, is submitted through later() to one container worker thread, so these tasks run
 * one at a time in submission order. Starting a module first builds a dependency list in which
 * each dependency comes before its dependents. Each module in that list is then brought up on its
 * own executor: its requires and wants are injected, its exports are created, and its run-once
 * declarations are executed. Stop and remove collect every module that imports the target,
 * directly or transitively, and take them down too. Event declarations of listed modules and
 * registered status receivers are told about status changes.
 */
package std.services;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import std.Err;
import std.Lang;
import std.None;
import std.Optional;
import std.Panic;
import std.RefObject;
import std.Reflection;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.ExecutorService;
import std.concurrent.Task;
import std.services.DeclarationScanner.Declaration;
import std.services.DeclarationScanner.DeclarationAfter;
import std.services.DeclarationScanner.DeclarationEvent;
import std.services.DeclarationScanner.DeclarationExecutor;
import std.services.DeclarationScanner.DeclarationExport;
import std.services.DeclarationScanner.DeclarationImport;
import std.services.DeclarationScanner.DeclarationRequire;
import std.services.DeclarationScanner.DeclarationRunOnce;
import std.services.DeclarationScanner.DeclarationWant;
import std.services.DeclarationScanner.EventAction;

import static std.Optional.none;
import static std.Optional.some;
import static std.Result.err;
import static std.Result.ok;

/**
 * Start, stop, remove, add modules. Modules have its container where they are registered in.
 */
class ImplServiceContainer implements ServiceContainer {

	/**
	 * Set by the thread factory below to the container's single worker thread once the pool
	 * creates it.
	 */
	private Thread mExecutorThread;

	/**
	 * Holds only modules whose init succeeded, in the order their declare tasks ran. Entries are
	 * added and removed only inside tasks submitted through later().
	 */
	private final List<ImplDeclaredService> mServices = new ArrayList<>();
	/**
	 * Filled only while mTracking is on. getTrackings hands out this list itself, not a copy.
	 */
	private final List<ModuleTrackings> mTrackings = new ArrayList<>();
	/**
	 * Each receiver is told the status of every listed module on registration and on each
	 * fireStatus.
	 */
	private final List<ModuleStatusReceiver> mStatusReceivers = new ArrayList<>();
	/**
	 * One-thread pool behind later(). Container tasks never overlap and run in the order they were
	 * submitted.
	 */
	private final Executor mExecutor;

	/**
	 * Gates every TrackedReference recording: in inject, create, declare and
	 * ImplServiceContext.track.
	 */
	private boolean mTracking;

	ImplServiceContainer() {
		// The factory marks the single thread as a daemon so it does not keep the JVM alive, and
		// names it after this container's identity hash.
		mExecutor = Exec.from(Executors.newFixedThreadPool(1, run -> {
			Thread t = new Thread(run);
			mExecutorThread = t;
			t.setDaemon(true);
			t.setName("serviceContainer[" + System.identityHashCode(this) + "]");
			return t;
		}));

		// Runs shutdownAndAwait when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				shutdownAndAwait();
			}
		});
	}

	private void shutdownAndAwait() {
		// hm, what to do? if we shutdown our executor in this thread, we have to await execution
		// but if we have called stop from our executor thread, this will not progress
		// .. so? await.
	}

	/**
	 * Disabling tracking drops everything collected so far. Re-enabling only records modules
	 * declared and injections made afterwards.
	 */
	@Override
	public void setTracking(boolean enable) {
		mTracking = enable;
		if (!enable) {
			mTrackings.clear();
		}
	}

	/**
	 * Returns the live list, so callers see entries added later and the clearing done by
	 * setTracking(false).
	 */
	@Override
	public List<ModuleTrackings> getTrackings() {
		return mTrackings;
	}

	/**
	 * Snapshot copy, so later changes to mServices do not show through.
	 */
	@Override
	public List<DeclaredModule> getModules() {
		return new ArrayList<>(mServices);
	}

	/**
	 * The module wrapper is built on the calling thread because its constructor records a stack
	 * frame at a fixed depth from this call; building it inside the task would record a different
	 * frame. Until the task runs, the returned module is Stopped and has no scanned declarations.
	 */
	@Override
	public ImplDeclaredService declare(ServiceDSL.Module module) {
		ImplDeclaredService service = new ImplDeclaredService(module);

		later(() -> {
			if (mTracking) {
				mTrackings.add(service.getTrackings());
			}
			// Modules are compared by identity. A duplicate only triggers the notification: it is
			// still initialized and added below, so the same module object can be listed twice.
			for (ImplDeclaredService s : mServices) {
				if (s.mModule == service.mModule) {
					// TODO should we fail? Add a hook or so!
					notify(ServiceNotificationType.ServiceAddingIgnored, service, null);
				}
			}
			try {
				// The service is added only after init succeeds. Replay then runs with the new
				// service already in mServices, so its event declarations also see its own
				// exports.
				service.init();
				mServices.add(service);
				replayStatusChangedTo(service);
				notify(ServiceNotificationType.ServiceAdded, service, null);
			} catch (Throwable t) {
				// should not happen; the returned module tells it as a failed start does (its error is
				// stored first, so whoever sees the Failed status also sees the error)
				service.addError(new AsyncErr(AsyncErr.AsyncErrType.Failed, t), false);
				service.mStatus = ServiceStatus.Failed;
				// A module that fails here is never added to mServices, so later start, stop or
				// remove calls for it report it as unknown.
				notifyLifecycleErr(ServiceNotificationType.ServiceAddingIgnored, service, t);
			}
		});

		return service;
	}

	/**
	 * Every container mutation goes through here. If the executor reports an error for the task,
	 * the error is handed to notifyErrAlreadyShutdown, which only prints it.
	 */
	private void later(Runnable runnable) {
		mExecutor.submit(runnable)
				.onErr(err -> {
					notifyErrAlreadyShutdown("this container has been shutdown already", err);
				});
	}

	private void notifyErrAlreadyShutdown(String msg, AsyncErr err) {
		Lang.println("TODO fire into callback {}", err);
	}

	/**
	 * Builds a line such as "ServiceAdded - Foo:Bar", appending "(name)" when details is given,
	 * then logs it and schedules a status broadcast.
	 */
	private void notify(ServiceNotificationType type, ImplDeclaredService serv, ImplDeclaredService details) {
		StringBuilder sb = new StringBuilder();
		sb.append(type);
		sb.append(' ');
		sb.append('-');
		sb.append(' ');
		sb.append(serv.getName());
		if (details != null) {
			sb.append('(');
			sb.append(details.getName());
			sb.append(')');
		}
		log(sb.toString());
		fireStatus();
	}

	/**
	 * Like notify, but puts the module's debug name and a compact rendering of the throwable on
	 * the log line.
	 */
	private void notifyLifecycleErr(ServiceNotificationType type, ImplDeclaredService service, Throwable t) {
		log(type + " - " + service.getDebugName()
				+ "\n" + Err.ErrFormatter.Compact.format(new Err<>(None.NIL, t)));
		fireStatus();
	}

	private void notifyServiceUnknown(DeclaredModule module) {
		log("unkown service " + module);
	}

	private void notifyServiceUnknown(Class<?> type) {
		log("unkown service " + type.getName());
	}

	/**
	 * Prints only while the Debug feature is active. The message and its arguments are passed to
	 * Lang.println together.
	 */
	private void log(String msg, Object... args) {
		if (FeaturesContainer.Debug.isActive()) {
			Lang.println(msg, args);
		}
	}

	/**
	 * Defaults to removing every module that depends on the target as well.
	 */
	@Override
	public void remove(Object serviceOrType) {
		remove(serviceOrType, true);
	}

	/**
	 * Dispatches on the argument's kind. A Class removes every module exporting an assignable
	 * type. A DeclaredModule is removed directly. A DSL module object is matched by identity.
	 * Anything else is treated as an exported instance.
	 */
	@Override
	public void remove(Object serviceOrType, boolean respectDependencies) {
		if (serviceOrType == null) {
			return;
		}
		// The loop only schedules removals, because removeInternal defers its own work, so
		// mServices is not changed while it is iterated here.
		if (serviceOrType.getClass() == Class.class) {
			later(() -> {
				for (ImplDeclaredService service : mServices) {
					if (service.exports((Class<?>) serviceOrType)) {
						removeInternal(service, respectDependencies);
					}
				}
			});
			return;
		}
		if (serviceOrType instanceof DeclaredModule) {
			removeInternal((DeclaredModule) serviceOrType, respectDependencies);
			return;
		}
		if (serviceOrType instanceof ServiceDSL.Module) {
			later(() -> {
				for (ImplDeclaredService service : mServices) {
					if (service.getModule() == serviceOrType) {
						removeInternal(service, respectDependencies);
					}
				}
			});
		} else {
			// Only Running modules are checked, and the search stops at the first module whose
			// export is this same object.
			later(() -> {
				// identity might fail if hashcode or equals not works well.
				for (ImplDeclaredService service : mServices) {
					if (service.getStatus() == ServiceStatus.Running) {
						List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
						for (DeclarationExport export : exports) {
							if (export.getExport() == serviceOrType) {
								removeInternal(service, respectDependencies);
								return;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Deferred; the target must still be listed. Children are the direct importers, each followed
	 * by its own importers, with the module itself appended last. Example: if B imports A and C
	 * imports B, removing A processes [B, C, A]. With respectDependencies false, B and C are only
	 * stopped (their executors stay alive) and remain listed, while A is stopped, its executor is
	 * shut down, and it is removed.
	 */
	private void removeInternal(DeclaredModule module, boolean respectDependencies) {
		if (module == null) {
			return;
		}
		later(() -> {
			if (mServices.indexOf(module) == -1) {
				notifyServiceUnknown(module);
			} else {
				try {
					List<ImplDeclaredService> children = getChildren((ImplDeclaredService) module,
							ChildMode.MayImportIncludingTransitive);
					children.add((ImplDeclaredService) module);

					for (ImplDeclaredService service : children) {
						switch (service.mStatus) {
							case Starting:
							case Stopping:
								throw new InternalError("starting a module blocks this thread, this state cannot be reached");

							case Running:
								// Executors are shut down for every removed module when
								// dependencies are respected. Otherwise only the target's executor
								// is shut down.
								takeDown(service, respectDependencies || module == service);
								break;

							case Stopped:
							case Failed:
								// just remove
								break;
							default:
								throw new InternalError("implement me " + service.mStatus);
						}
						// be polite
						if (respectDependencies) {
							mServices.remove(service);
							// The removed service is no longer in mServices, so its own event
							// declarations are not consulted, but the remaining observers see its
							// exports disappear.
							onStatusChanged(service);
							log("removed {}", service.getDebugName());
						} else {
							if (module == service) {
								mServices.remove(service);
								onStatusChanged(service);
								log("removed {}", service.getDebugName());
							}
						}
					}
				} catch (Throwable t) {
					// TODO A member should never check for a lifecycle status, cause a call from inside(sync) would fail.
					// instead, create a simple flag like broken etc.
					notifyLifecycleErr(ServiceNotificationType.ServiceStopFailed, (ImplDeclaredService) module, t);
				}
			}
		});
	}

	/**
	 * Exports are freed on the module's own executor, where start created them, and the container
	 * thread waits for that task. The finally block always marks the module destroyed in its
	 * trackings, sets it to Stopped and notifies observers, even when freeing throws. The error
	 * then reaches the caller's catch. stop passes destroy as false, so the executor survives and
	 * the module can be started again.
	 */
	private void takeDown(ImplDeclaredService service, boolean destroy) {
		// note: instances might be shared!
		log("stopping {}", service.getDebugName());
		if (service.mStatus == ServiceStatus.Running) {
			try {
				Task.create(service.getExecutor(), () -> {
					service.mStatus = ServiceStatus.Stopping;

					List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
					for (DeclarationExport export : exports) {
						export.freeExport();
					}
					return Result.none();
				}).await();

				// Note: executor is not closed, cause of awaiting
				if (destroy)
					service.getExecutor().shutdown();

			} finally {
				service.getTrackings().setModuleDestroyed(true);
				// TODO take-down what? inject? is not valid here
				service.mStatus = ServiceStatus.Stopped;
				onStatusChanged(service);
			}
		}
	}

	/**
	 * Each removeInternal call schedules its own task, so the list is not modified during this
	 * loop. Example: if B imports A, A's removal also removes B, and B's own queued removal then
	 * finds it gone and logs it as unknown.
	 */
	@Override
	public void clear() {
		later(() -> {
			// hm, iterator would be much better
			for (ImplDeclaredService service : mServices) {
				removeInternal(service, true);
			}
		});
	}

	/**
	 * Each start(service) call is itself deferred, so those starts run after this loop finishes.
	 * If no module exports an assignable type, the type is logged as unknown.
	 */
	@Override
	public void start(Class<?> serviceType) {
		later(() -> {
			boolean startedOneOrMore = false;
			for (ImplDeclaredService service : mServices) {
				if (service.exports(serviceType)) {
					start(service);
					startedOneOrMore = true;
				}
			}
			if (!startedOneOrMore) {
				notifyServiceUnknown(serviceType);
			}
		});
	}

	/**
	 * Asks each listed module's event declarations about every export type of the changed service.
	 * Consumed returns at once; otherwise the result is Processed if any call processed it, else
	 * Ignored. A service with no exports always yields Ignored. start uses the result to decide
	 * whether a failure was handled.
	 */
	private DeclarationScanner.EventAction onStatusChanged(ImplDeclaredService service) {
		boolean processed = false;
		for (ImplDeclaredService obs : mServices) {
			List<DeclarationEvent> events = obs.getByType(DeclarationEvent.class);
			for (DeclarationEvent event : events) {
				List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
				for (DeclarationExport export : exports) {
					EventAction action = event.onStatusChanged(service, export.getDeclaredType(), obs);
					switch (action) {
						case Processed:
							processed = true;
							break;
						case Consumed:
							return action;
						case Ignored:
							break;
						default:
							throw new Panic("not implemented " + action);
					}
				}
			}
		}

		if (processed) {
			return EventAction.Processed;
		}
		return EventAction.Ignored;
	}

	/**
	 * The reverse direction: the given service's event declarations are called for every export of
	 * every listed module, as if each had just changed. A newly added observer thus learns the
	 * current state of modules declared before it.
	 */
	private DeclarationScanner.EventAction replayStatusChangedTo(ImplDeclaredService service) {
		boolean processed = false;
		List<DeclarationEvent> events = service.getByType(DeclarationEvent.class);
		for (DeclarationEvent event : events) {
			for (ImplDeclaredService obs : mServices) {
				List<DeclarationExport> exports = obs.getByType(DeclarationExport.class);
				for (DeclarationExport export : exports) {
					EventAction action = event.onStatusChanged(obs, export.getDeclaredType(), service);
					switch (action) {
						case Processed:
							processed = true;
							break;
						case Consumed:
							return action;
						case Ignored:
							break;
						default:
							throw new Panic("not implemented " + action);
					}
				}
			}
		}

		if (processed) {
			return EventAction.Processed;
		}
		return EventAction.Ignored;
	}

	/**
	 * Modules are found by identity. Starting and Running need nothing; Stopped and Failed go on
	 * to a fresh start.
	 */
	@Override
	public void start(DeclaredModule module) {
		// TODO if an error occurs, the finally_{} block has to inject this
		later(() -> {
			for (ImplDeclaredService service : mServices) {
				if (service != module) {
					continue;
				}
				switch (service.mStatus) {
					case Starting:
					case Running:
						// nothing to do
						return;
					case Stopping:
						service.submitIntoExecutor(() -> start(module));
						return;

					case Stopped:
					case Failed:
						break;
					default:
						throw new InternalError("implement me " + service.mStatus);
				}

				// TODO recheck me
				RefObject<ImplDeclaredService> failedService = new RefObject<>();
				boolean handled = false;
				try {
					log(service.getDebugName());
					List<ImplDeclaredService> deps = new LinkedList<>();
					// Dependencies come first and the service itself comes last. Example: if A
					// requires B and B wants C, the list is [C, B, A].
					buildDependencyList(service, 0, deps);

					// only do that if this thread or executor is in maintenance?
					// maybe not, a el concept would be cool
					log("creating tree...");
					// Each entry is handled on that module's own executor, and the container
					// thread waits for the result before moving to the next entry. Modules
					// therefore come up one at a time, in list order.
					for (final ImplDeclaredService subService : deps) {
						Result result = Task.create(subService.getExecutor(), () -> {
							try {
								log("checking dependency {}", subService.getDebugName());
								// A dependency that is already running is reused, not restarted.
								if (subService.mStatus == ServiceStatus.Running) {
									log("   ok");
									return ok(subService);
								}
								if (subService.mStatus == ServiceStatus.Stopped || subService.mStatus == ServiceStatus.Failed) {
									log("   starting... {}", subService);
									// The status is Starting during inject and create, and becomes
									// Running only after both succeed. Observers are notified
									// after that, so they see a running module.
									subService.mStatus = ServiceStatus.Starting;
									inject(subService, deps);
									create(subService);
									subService.mStatus = ServiceStatus.Running;
									log("   ok");
									onStatusChanged(subService);
									return ok(subService);
								}

								throw new IllegalStateException("TODO fix me " + subService.mStatus + "(" + subService.getDebugName() + ")");

							} catch (Throwable t) {
								log("failed to create {}", subService);
								t.printStackTrace();
								failedService.set(subService);
								subService.mStatus = ServiceStatus.Failed;
								AsyncErr err = new AsyncErr(AsyncErr.AsyncErrType.Failed, t);
								ModuleError moduleError = subService.addError(err, false);
								if (onStatusChanged(subService) == EventAction.Ignored) {
									notifyLifecycleErr(ServiceNotificationType.ServiceStartFailed, service, t);
								} else {
									// the observer handled the error
									moduleError.setHandled(true);
								}
								return err(err);
							}
						}).await();

						// The first failing entry ends the loop. Dependencies started earlier in
						// the list stay Running.
						if (result.hasErr()) {
							throw new DependencyFailedToInitialze("cannot create: "
									+ service.getDebugName()
									+ " because a dependency cannot be created: " + failedService.get(),
									((AsyncErr) result.getErr()).asException());
						}
					}

					// The service is the last entry of deps, so the loop has already started it by
					// this point.
					service.mStatus = ServiceStatus.Running;
				} catch (Throwable t) {
					// dont fail multiple times
					if (failedService.get() != null && failedService.get().getErrors().size() > 0) {
						handled = failedService.get().getErrors().get(0).isHandled();
					}

					// If the service itself failed, its error was already stored inside the task.
					// If the failure came from buildDependencyList, failedService is still empty,
					// so the error is recorded here.
					if (failedService.get() != service) {
						service.mStatus = ServiceStatus.Failed;
						AsyncErr err = new AsyncErr(AsyncErr.AsyncErrType.Failed, t);
						ModuleError moduleError = service.addError(err, handled);
						if (onStatusChanged(service) == EventAction.Ignored) {
							notifyLifecycleErr(ServiceNotificationType.ServiceStartFailed, service, t);
						} else {
							// the observer handled the error
							moduleError.setHandled(true);
						}
					}
				}
				return;
			}
			notifyServiceUnknown(module);
		});
	}

	/**
	 * Runs in four passes: built-in types for requires, then for wants, then ordinary requires,
	 * then ordinary wants. Declarations filled in the first two passes are skipped afterwards.
	 * Ordinary values come from the first Running module in the dependency list that exports an
	 * assignable type.
	 */
	private void inject(ImplDeclaredService service, List<ImplDeclaredService> dependencies) {
		List<Declaration> specialInjectable = new ArrayList<>();
		{
			List<DeclarationRequire> requires = service.getByType(DeclarationRequire.class);
			for (DeclarationRequire require : requires) {

				if (isMagicDependency(require.getDeclaredType())) {
					Object instance = insertMagic(service, require);
					if (mTracking) {
						service.getTrackings().getImported().add(new TrackedReference(instance));
					}
					specialInjectable.add(require);
				}
			}
		}

		{
			List<DeclarationWant> wants = service.getByType(DeclarationWant.class);
			for (DeclarationWant want : wants) {
				if (isMagicDependency(want.getDeclaredType())) {
					Object instance = insertMagic(service, want);
					if (mTracking) {
						service.getTrackings().getImported().add(new TrackedReference(instance));
					}
					specialInjectable.add(want);
				}
			}
		}

		{
			List<DeclarationRequire> requires = service.getByType(DeclarationRequire.class);
			for (DeclarationRequire require : requires) {
				if (specialInjectable.contains(require)) {
					continue;
				}
				// is "mandatory", cause: if not, start would fail much earlier
				// TODO optimize me
				boolean found = false;
				for (ImplDeclaredService s : dependencies) {
					if (s.getStatus() == ServiceStatus.Running && s.exports(require.getDeclaredType())) {
						Object instance = s.getExportedInstance(require.getDeclaredType());
						if (mTracking) {
							service.getTrackings().getImported().add(new TrackedReference(instance));
						}
						require.setValue(instance);
						found = true;
						break;
					}
				}
				if (!found) {
					// Thrown inside the start task, so the module is marked Failed there.
					throw new InternalError("no running module exports " + require);
				}
			}
		}

		{
			// optional
			List<DeclarationWant> wants = service.getByType(DeclarationWant.class);
			for (DeclarationWant want : wants) {
				if (specialInjectable.contains(want)) {
					continue;
				}
				boolean found = false;
				for (ImplDeclaredService s : dependencies) {
					if (s.getStatus() == ServiceStatus.Running && s.exports(want.getDeclaredType())) {
						Object instance = s.getExportedInstance(want.getDeclaredType());
						if (mTracking) {
							service.getTrackings().getImported().add(new TrackedReference(instance));
						}
						want.setValue(some(instance));
						found = true;
						break;
					}
				}
				if (!found) {
					// An optional dependency with no running exporter gets none() instead of a
					// value.
					want.setValue(none());
				}
			}
		}
	}

	/**
	 * All exports are created before any run-once declaration executes, each group in declaration
	 * order. A throw propagates to the start task's catch.
	 */
	private void create(ImplDeclaredService service) throws Throwable {
		List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
		for (DeclarationExport export : exports) {
			export.createExport();
			if (mTracking) {
				service.getTrackings().getExported().add(new TrackedReference(export.getExport()));
			}
		}

		List<DeclarationRunOnce> runOnce = service.getByType(DeclarationRunOnce.class);
		for (DeclarationRunOnce once : runOnce) {
			once.execute();
			if (mTracking) {
				service.getTrackings().getRunOnce().add(new TrackedReference(once.getRunner()));
			}
		}
	}

	/**
	 * Matched by exact class identity. These types are supplied from the module itself, never from
	 * another module, so dependency resolution skips them.
	 */
	private boolean isMagicDependency(Class<?> type) {
		return type == ServiceContext.class
				|| type == ServiceContainer.class
				|| type == Executor.class;
	}

	/**
	 * A require receives the raw value. Callers check isMagicDependency first, so other types
	 * never reach the final throw.
	 */
	private Object insertMagic(ImplDeclaredService service, DeclarationRequire require) {
		if (require.getDeclaredType() == ServiceContainer.class) {
			require.setValue(service.getContainer());
			return service.getContainer();
		} else if (require.getDeclaredType() == ServiceContext.class) {
			require.setValue(service.getContext());
			return service.getContext();
		} else if (require.getDeclaredType() == Executor.class) {
			require.setValue(service.getExecutor());
			return service.getExecutor();
		}
		throw new InternalError();
	}

	/**
	 * Same as the require variant, but the value is wrapped in some().
	 */
	private Object insertMagic(ImplDeclaredService service, DeclarationWant want) {
		if (want.getDeclaredType() == ServiceContainer.class) {
			want.setValue(some(service.getContainer()));
			return service.getContainer();
		} else if (want.getDeclaredType() == ServiceContext.class) {
			want.setValue(some(service.getContext()));
			return service.getContext();
		} else if (want.getDeclaredType() == Executor.class) {
			want.setValue(some(service.getExecutor()));
			return service.getExecutor();
		}
		throw new InternalError();
	}

	/**
	 * A required type must have an exporter, otherwise DependencyNotResolvable is thrown. Wanted
	 * and after types are added only when an exporter exists. Any of the three lookups throws
	 * NotUniqueException when two modules export an assignable type.
	 */
	List<ImplDeclaredService> getDirectDependencies(ImplDeclaredService service) throws NotUniqueException, DependencyNotResolvable, DependencyCycleDetected {
		List<ImplDeclaredService> directDependencies = new ArrayList<>();

		List<DeclarationRequire> requires = service.getByType(DeclarationRequire.class);
		for (DeclarationRequire require : requires) {
			if (isMagicDependency(require.getDeclaredType())) {
				continue;
			}
			ImplDeclaredService s = getUniqueServiceForExport(require.getDeclaredType());
			if (s != null) {
				directDependencies.add(s);
			} else {
				// missing dependency for module
				throw new DependencyNotResolvable(require.getDeclaredType() + " is not defined [" + service.getDebugName() + "]");
			}
		}

		List<DeclarationWant> wants = service.getByType(DeclarationWant.class);
		for (DeclarationWant want : wants) {
			if (isMagicDependency(want.getDeclaredType())) {
				continue;
			}
			ImplDeclaredService s = getUniqueServiceForExport(want.getDeclaredType());
			if (s != null) {
				directDependencies.add(s);
			}
		}

		List<DeclarationAfter> after = service.getByType(DeclarationAfter.class);
		for (DeclarationAfter a : after) {
			if (isMagicDependency(a.getWannaBeAfter())) {
				continue;
			}
			ImplDeclaredService s = getUniqueServiceForExport(a.getWannaBeAfter());
			if (s != null) {
				directDependencies.add(s);
			}
		}

		for (ImplDeclaredService s : directDependencies) {
			if (s == service) {
				throw new DependencyCycleDetected(s.getDebugName() + " depends on itself");
			}
		}

		// remove doublets
		for (int i = 0; i < directDependencies.size(); ) {
			boolean removed = false;
			for (int j = i + 1; j < directDependencies.size(); j++) {
				if (directDependencies.get(i) == directDependencies.get(j)) {
					directDependencies.remove(j);
					removed = true;
					break;
				}
			}
			if (!removed) {
				i++;
			}
		}

		return directDependencies;
	}

	/**
	 * Post-order depth-first walk, with ifEndlessLoop as the recursion depth. A cycle such as
	 * A→B→A is not stopped by the duplicate check, because A is only appended after its
	 * dependencies. The walk keeps descending until depth 21 throws; any chain that deep throws
	 * too.
	 */
	void buildDependencyList(
			ImplDeclaredService service,
			int ifEndlessLoop,
			List<ImplDeclaredService> dependencies) throws NotUniqueException, DependencyNotResolvable, DependencyCycleDetected {

		if (ifEndlessLoop > 20) {
			throw new DependencyCycleDetected("is this computable or halte-problem?");
		}

		// dont create deps twice
		for (ImplDeclaredService s : dependencies) {
			if (s == service) {
				return;
			}
		}

		// Two spaces per depth level, built only when Debug output is on.
		String indent = null;
		if (FeaturesContainer.Debug.isActive()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ifEndlessLoop; i++) {
				sb.append(' ');
				sb.append(' ');
			}
			indent = sb.toString();
		}

		List<ImplDeclaredService> directDependencies = getDirectDependencies(service);
		for (ImplDeclaredService s : directDependencies) {
			if (FeaturesContainer.Debug.isActive()) {
				log("{}+{}", indent, s.getDebugName());
			}
			buildDependencyList(s, ifEndlessLoop + 1, dependencies);
		}
		dependencies.add(service);
	}

	enum ChildMode {
		MayImportIncludingTransitive,
		MayImport,
		HasInstance
	}

	/**
	 * Finds the other modules that have an import whose type this service exports. MayImport
	 * returns direct importers. HasInstance returns only running importers whose imported value is
	 * the same object as one of this service's exports. MayImportIncludingTransitive also adds
	 * each importer's own importers, without duplicates.
	 */
	List<ImplDeclaredService> getChildren(ImplDeclaredService service, ChildMode mode) {
		ArrayList<ImplDeclaredService> children = new ArrayList<>();
		nextService:
		for (ImplDeclaredService s : mServices) {
			if (s == service) {
				continue;
			}
			List<DeclarationImport> imports = s.getByType(DeclarationImport.class);
			for (DeclarationImport imp : imports) {
				if (service.exports(imp.getDeclaredType())) {
					switch (mode) {
						case MayImport:
							children.add(s);
							continue nextService;
						case HasInstance:
							if (s.mStatus == ServiceStatus.Running) {
								List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
								for (DeclarationExport exp : exports) {
									// regarding the original export has to be regarded, not only the export type
									if (imp.getImportedValue() == exp.getExport()) {
										children.add(s);
										continue nextService;
									}
								}
							}
							// Leaves only the switch, so the next import of the same module is
							// still checked.
							break;
						case MayImportIncludingTransitive:
							if (!children.contains(s)) {
								children.add(s);
							}

							// also collect everything that imports the child
							List<ImplDeclaredService> recursiveChildren = getChildren(s, mode);
							for (ImplDeclaredService rChild : recursiveChildren) {
								if (!children.contains(rChild)) {
									children.add(rChild);
								}
							}
							continue nextService;
						default:
							throw new InternalError();
					}
				}
			}
		}
		return children;
	}

	/**
	 * Returns null when no module exports an assignable type, and throws when two or more do. An
	 * interface therefore matches any module exporting an implementation of it.
	 */
	ImplDeclaredService getUniqueServiceForExport(Class<?> type) throws NotUniqueException {
		ImplDeclaredService found = null;
		for (ImplDeclaredService service : mServices) {
			if (service.exports(type)) {
				if (found == null) {
					found = service;
				} else {
					throw new NotUniqueException(type + " is ambiguous: " + found.getDebugName() + " vs " + service.getDebugName());
				}
			}
		}
		return found;
	}

	/**
	 * Uses the same dispatch as remove, but modules stay listed and keep their executors, so they
	 * can be started again.
	 */
	@Override
	public void stop(Object serviceOrType) {
		if (serviceOrType == null) {
			return;
		}
		if (serviceOrType.getClass() == Class.class) {
			later(() -> {
				for (ImplDeclaredService service : mServices) {
					if (service.exports((Class<?>) serviceOrType)) {
						stopInternal(service);
					}
				}
			});
		} else if (serviceOrType instanceof DeclaredModule) {
			stopInternal((DeclaredModule) serviceOrType);
		} else if (serviceOrType instanceof ServiceDSL.Module) {
			later(() -> {
				for (ImplDeclaredService service : mServices) {
					if (service.getModule() == serviceOrType) {
						stopInternal(service);
					}
				}
			});
		} else {
			// identity might fail if hashcode or equals not works well.
			later(() -> {
				for (ImplDeclaredService service : mServices) {
					if (service.getStatus() == ServiceStatus.Running) {
						List<DeclarationExport> exports = service.getByType(DeclarationExport.class);
						for (DeclarationExport export : exports) {
							if (export.getExport() == serviceOrType) {
								stopInternal(service);
								return;
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Collects and orders children the same way as removeInternal. Importers are stopped before
	 * the module, and all end up Stopped.
	 */
	private void stopInternal(DeclaredModule module) {
		later(() -> {
			if (mServices.indexOf(module) == -1) {
				notifyServiceUnknown(module);
			} else {
				try {
					List<ImplDeclaredService> children = getChildren((ImplDeclaredService) module, ChildMode.MayImportIncludingTransitive);
					children.add((ImplDeclaredService) module);

					for (ImplDeclaredService service : children) {
						switch (service.mStatus) {
							case Starting:
							case Stopping:
								throw new InternalError("starting a module blocks this thread, this state cannot be reached");

							case Running:
								takeDown(service, false);
								break;

							case Stopped:
							case Failed:
								break;
							default:
								throw new InternalError("implement me " + service.mStatus);
						}
					}
				} catch (Throwable t) {
					notifyLifecycleErr(ServiceNotificationType.ServiceStopFailed, (ImplDeclaredService) module, t);
				}
			}
		});
	}

	/**
	 * Produces text such as "pkg.Foo.bar(Foo.java:42)" for debug names.
	 */
	static String asString(StackTraceElement e) {
		return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
	}

	/**
	 * Deferred, and it reports every listed module to each receiver, not only the module that
	 * changed.
	 */
	private void fireStatus() {
		later(() -> {
			for (ImplDeclaredService module : mServices) {
				for (ModuleStatusReceiver receiver : mStatusReceivers) {
					receiver.onModuleStatusChanged(module);
				}
			}
		});
	}

	/**
	 * Deferred. The receiver immediately gets the current status of every listed module.
	 */
	@Override
	public void registerModuleStatusReceiver(ModuleStatusReceiver receiver) {
		later(() -> {
			mStatusReceivers.add(receiver);
			for (DeclaredModule module : mServices) {
				receiver.onModuleStatusChanged(module);
			}
		});
	}

	@Override
	public void unregisterModuleStatusReceiver(ModuleStatusReceiver receiver) {
		later(() -> {
			mStatusReceivers.remove(receiver);
		});
	}

	@Override
	public boolean isDeclared(Class<?> type) {
		return false;
	}

	@Override
	public void proxy(Class<?> type) {
	}

	@Override
	public void shutdown() {
	}

	static class NullExportNotAllowedException extends Exception {
		public NullExportNotAllowedException(String s) {
			super(s);
		}
	}

	/**
	 * Thrown by getUniqueServiceForExport when an exported type is ambiguous.
	 */
	public static class NotUniqueException extends Exception {
		public NotUniqueException(String s) {
			super(s);
		}
	}

	private enum ServiceErrType {
		ServiceNotAvailable
	}

	/**
	 * Thrown when a required type has no exporting module.
	 */
	public static class DependencyNotResolvable extends Exception {
		public DependencyNotResolvable(String s) {
			super(s);
		}
	}

	/**
	 * Thrown for a self-dependency or when the dependency walk goes deeper than 20 levels.
	 */
	public static class DependencyCycleDetected extends Exception {
		public DependencyCycleDetected(String s) {
			super(s);
		}
	}

	/**
	 * Wraps the first dependency error that stops a start.
	 */
	public static class DependencyFailedToInitialze extends Exception {
		public DependencyFailedToInitialze(String s) {
			super(s);
		}

		public DependencyFailedToInitialze(String s, Throwable error) {
			super(s, error);
		}
	}

	public enum ServiceNotificationType {
		ServiceUpdated,
		ServiceAdded,
		ServiceRemoved,
		ServiceStartFailed,
		ServiceStopFailed,
		ServiceAddingIgnored,
		ServiceUnkown
	}

	private static class ServiceErr extends Err<ServiceErrType> {
		public ServiceErr(ServiceErrType type, String msg) {
			super(type, msg);
		}
	}

	/**
	 * Injected as the built-in ServiceContext of one module. track returns its argument unchanged
	 * so it can be used inline, recording it only while tracking is on.
	 */
	private class ImplServiceContext implements ServiceContext {

		private final ImplDeclaredService mService;

		ImplServiceContext(ImplDeclaredService service) {
			mService = service;
		}

		@Override
		public <T> T track(T component) {
			if (mTracking) {
				mService.getTrackings().getTracked().add(new TrackedReference(component));
			}
			return component;
		}

		@Override
		public DeclaredModule getModule() {
			return mService;
		}
	}

	/**
	 * Per-module state: scanned declarations, status, errors, its own executor and the stack frame
	 * where it was declared.
	 */
	private class ImplDeclaredService implements DeclaredModule {
		private final ServiceDSL.Module mModule;
		/**
		 * Written inside tasks on module executors and read on the container thread.
		 */
		volatile ServiceStatus mStatus;
		/**
		 * Stays null until init runs scan. getByType relies on it.
		 */
		private List<Declaration> mDeclarations;
		/**
		 * Newest error first. Access in getErrors and addError synchronizes on the list itself.
		 */
		private final List<ModuleError> mErrors;
		private final StackTraceElement mDeclaredAt;
		private final ImplServiceContext mContext;
		private ExecutorService mExecutor;
		private ModuleTrackings mTrackings;

		ImplDeclaredService(ServiceDSL.Module module) {
			mModule = module;
			mErrors = new LinkedList<>();
			ServiceDSL.DeclarationOffset offset = Reflection.getAnnotation(mModule.getClass(), ServiceDSL.DeclarationOffset.class);
			int gen = offset == null ? 0 : offset.value();

			// The annotation's value shifts the recorded frame further up the stack; without the
			// annotation the offset is 0.
			mDeclaredAt = Thread.currentThread().getStackTrace()[gen + 5];
			mContext = new ImplServiceContext(this);
			mStatus = ServiceStatus.Stopped;
		}

		/**
		 * Created on first use, even while tracking is off, because takeDown calls it.
		 */
		public ModuleTrackings getTrackings() {
			if (mTrackings == null) {
				mTrackings = new ModuleTrackings(getDeclaredAt(), mModule);
			}
			return mTrackings;
		}

		/**
		 * Deferred to the container thread. Resets Failed to Stopped and drops all stored errors.
		 */
		@Override
		public void clearErrors() {
			later(() -> {
				clearErrorNow();
			});
		}

		private void clearErrorNow() {
			if (mStatus == ServiceStatus.Failed) {
				mStatus = ServiceStatus.Stopped;
			}
			mErrors.clear();
		}

		@Override
		public String toString() {
			return getDebugName();
		}

		@Override
		public List<Class<?>> getExportedTypes() {
			ArrayList<Class<?>> types = new ArrayList<>();
			List<DeclarationExport> exports = getByType(DeclarationExport.class);
			for (DeclarationExport export : exports) {
				types.add(export.getDeclaredType());
			}
			return types;
		}

		@Override
		public ServiceStatus getStatus() {
			return mStatus;
		}

		@Override
		public StackTraceElement getDeclaredAt() {
			return mDeclaredAt;
		}

		@Override
		public Object getModule() {
			return mModule;
		}

		@Override
		public ServiceContainer getContainer() {
			return ImplServiceContainer.this;
		}

		@Override
		public ServiceContext getContext() {
			return mContext;
		}

		List<Declaration> getDeclarations() {
			return mDeclarations;
		}

		private String getDebugName() {
			return "[" + getName() + "] <- " + asString(mDeclaredAt);
		}

		private void scan() {
			ImplDeclarationScanner scanner = new ImplDeclarationScanner(this);
			mDeclarations = scanner.scan(mModule);
		}

		@Override
		public boolean exportsType(Class<?> type) {
			return exports(type);
		}

		/**
		 * Uses an assignability check. For example, asking for Object matches any module with at
		 * least one export.
		 */
		boolean exports(Class<?> type) {
			List<DeclarationExport> exports = getByType(DeclarationExport.class);
			for (DeclarationExport export : exports) {
				if (type.isAssignableFrom(export.getDeclaredType())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the first matching export in declaration order.
		 */
		Object getExportedInstance(Class<?> type) {
			// gets the 1st export
			List<DeclarationExport> exports = getByType(DeclarationExport.class);
			for (DeclarationExport export : exports) {
				if (type.isAssignableFrom(export.getDeclaredType())) {
					return export.getExport();
				}
			}
			throw new InternalError("no such type is exported " + type + " by " + getDebugName());
		}

		/**
		 * Throws until init has assigned an executor.
		 */
		public ExecutorService getExecutor() {
			if (mExecutor == null) throw new IllegalStateException();
			return mExecutor;
		}

		/**
		 * Declarations must be scanned first, because the executor choice reads them. A declared
		 * executor is wrapped by Exec.unstoppable; otherwise the module gets its own single-thread
		 * pool named after it.
		 */
		void init() throws IllegalAccessException {
			scan();

			Optional<DeclarationExecutor> executor = getFirstByType(DeclarationExecutor.class);
			if (executor.isPresent()) {
				mExecutor = Exec.unstoppable(executor.get().getExecutor());
			} else {
				mExecutor = Exec.newFixedThreadPool(1, getName(), 5);
			}
		}

		void destroy() {
			mExecutor.shutdown();
		}

		/**
		 * Joins export simple names, then run-once runners, with ':'. Exports Foo and Bar give
		 * "Foo:Bar". With neither, the result is empty.
		 */
		String getName() {
			StringBuilder sb = new StringBuilder();
			List<DeclarationExport> exports = getByType(DeclarationExport.class);
			for (DeclarationExport export : exports) {
				sb.append(export.getDeclaredType().getSimpleName());
				sb.append(':');
			}
			List<DeclarationRunOnce> once = getByType(DeclarationRunOnce.class);
			for (DeclarationRunOnce o : once) {
				sb.append(o.getRunner());
				sb.append(':');
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			return sb.toString();
		}

		<T> List<T> getByType(Class<T> type) {
			// Matches on the declaration's runtime class, keeps declaration order, and builds a
			// new list on each call.
			ArrayList<T> declarations = new ArrayList<>();
			for (Declaration decl : mDeclarations) {
				if (type.isAssignableFrom(decl.getClass())) {
					declarations.add((T) decl);
				}
			}
			return declarations;
		}

		<T> Optional<T> getFirstByType(Class<T> type) {
			// Returns none() when the module has no declaration of that type.
			List<T> s = getByType(type);
			if (s.size() > 0) {
				return some(s.get(0));
			}
			return none();
		}

		@Override
		public void start() {
			ImplServiceContainer.this.start(this);
		}

		@Override
		public void stop() {
			ImplServiceContainer.this.stop(this);
		}

		@Override
		public void remove() {
			ImplServiceContainer.this.remove(this);
		}

		@Override
		public List<ModuleError> getErrors() {
			synchronized (mErrors) {
				return new ArrayList<>(mErrors);
			}
		}

		/**
		 * Prepends the error, so index 0 is always the newest. start relies on this.
		 */
		ModuleError addError(Err<?> err, boolean handled) {
			ModuleError res = new ModuleError(err);
			res.setHandled(handled);
			synchronized (mErrors) {
				mErrors.add(0, res);
			}
			return res;
		}

		private void shutdown() {
		}

		private boolean submitIntoExecutor(Runnable runnable) {
			return false;
		}
	}
}
