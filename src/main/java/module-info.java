/**
 * Declares the server module: the modules it reads, the packages it exports for compile-time use,
 * the packages it opens for reflection, and the service providers the platform finds through
 * ServiceLoader. Packages such as implementations, dashboarding and printing are opened but not
 * exported, so other modules cannot compile against them and only the named frameworks reach them,
 * by reflection. The provides clauses register one master system, ten system updates, sixteen
 * Guice modules and one scan-inclusion class.
 */
module za.co.pelbeto.server {
    // ── common ──
    requires transitive com.fasterxml.jackson.datatype.jsr310;

    // ── project-specific ──
    requires za.co.pelbeto.client;
    requires za.co.pelbeto.web.dto;
    // A transitive requires lets any module that reads this one also read the required module
    // without declaring it itself.
    requires transitive za.co.pelbeto.messaging;

    requires transitive com.guicedee.activitymaster.fsdm;
    requires transitive com.guicedee.activitymaster.fsdm.client;
    requires transitive io.vertx.mongo.client;
    requires transitive com.guicedee.rest.client;
    // Static requires, here and for lombok, are needed at compile time only; at run time the
    // module is read only if something else in the module graph resolves it.
    requires static java.desktop;
    requires transitive com.entityassist;
    requires transitive org.apache.commons.io;
    requires transitive org.apache.commons.codec;
    requires transitive com.guicedee.activitymaster.cerialmaster;
    requires transitive com.guicedee.activitymaster.cerialmaster.client;
    requires org.jboss.logging;
    requires transitive za.co.pelbeto.constants;
    requires transitive za.co.pelbeto.config;
    requires static lombok;
    requires cache.api;
    requires org.mapstruct;
    requires com.google.common;
    requires java.logging;
    requires org.hibernate.reactive;
    requires com.ongres.scram.client;
    requires transitive java.compiler;

    exports za.co.pelbeto.server;
    exports za.co.pelbeto.server.services;   // public interfaces for consumers
    exports za.co.pelbeto.server.extensions;
    exports za.co.pelbeto.server.scoping.internal;
    exports za.co.pelbeto.server.dbfields;

    // Each opens clause grants deep reflection, private members included, to the listed modules
    // only; Guice needs this to fill fields such as CultivarService's private @Inject members.
    opens za.co.pelbeto.server to com.google.guice;
    opens za.co.pelbeto.server.implementations to com.google.guice;
    opens za.co.pelbeto.server.scoping.internal to com.google.guice;
    opens za.co.pelbeto.server.dashboarding to com.google.guice;

    opens za.co.pelbeto.server.dbfields to com.google.guice;
    // Both extensions packages are opened beyond Guice, to the Vert.x and activity master modules
    // as well.
    opens za.co.pelbeto.server.extensions to com.google.guice, com.guicedee.vertx, com.guicedee.activitymaster.fsdm, com.guicedee.activitymaster.fsdm.client;
    opens za.co.pelbeto.server.extensions.update2027 to com.google.guice, com.guicedee.vertx, com.guicedee.activitymaster.fsdm, com.guicedee.activitymaster.fsdm.client;
    opens za.co.pelbeto.server.printing to com.google.guice;
    opens za.co.pelbeto.server.services to com.google.guice;


    provides com.guicedee.activitymaster.fsdm.client.services.systems.IMasterSystem with za.co.pelbeto.server.extensions.GraderSystem;
    // Each listed class becomes an ISystemUpdate provider, so ServiceLoader needs a public
    // no-argument constructor or a public static provider method on it.
    provides com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate with za.co.pelbeto.server.extensions.BarcodesModuleUpdateInstall, za.co.pelbeto.server.extensions.FarmStateJSONStorageUpdate, za.co.pelbeto.server.extensions.FarmStaffStatesJSONUpdate, za.co.pelbeto.server.extensions.GraderMasterInstall, za.co.pelbeto.server.extensions.UWE2023Update, za.co.pelbeto.server.extensions.UWE2026BlockClassificationsUpdate, za.co.pelbeto.server.extensions.UWE2026CultivarProductTypeUpdate, za.co.pelbeto.server.extensions.UWE2026CultivarClassificationsUpdate, za.co.pelbeto.server.extensions.UWE2026WateringClassificationsUpdate, za.co.pelbeto.server.extensions.UWE2026WateringProductTypeUpdate;


    provides com.guicedee.client.services.lifecycle.IGuiceModule with za.co.pelbeto.server.implementations.UWEServerBindings, za.co.pelbeto.server.implementations.FarmsBinder, za.co.pelbeto.server.implementations.PackingShedsBinder, za.co.pelbeto.server.implementations.BlocksBinder, za.co.pelbeto.server.implementations.PackInstructionsBinder, za.co.pelbeto.server.implementations.MaterialsBinder, za.co.pelbeto.server.implementations.CultivarsBinder, za.co.pelbeto.server.implementations.WateringBinder, za.co.pelbeto.server.implementations.GraderBinder, za.co.pelbeto.server.implementations.PackingSessionsBinder, za.co.pelbeto.server.implementations.SessionsLineBinder, za.co.pelbeto.server.implementations.StationsBinder, za.co.pelbeto.server.implementations.ServersBinder, za.co.pelbeto.server.implementations.PackingMaterialsBinder, za.co.pelbeto.server.implementations.SessionMetaDataBinder, za.co.pelbeto.server.implementations.ReportingRegenerationBinder;
    provides com.guicedee.client.services.config.IGuiceScanModuleInclusions with za.co.pelbeto.server.implementations.UWEScanModuleInclusion;
}
